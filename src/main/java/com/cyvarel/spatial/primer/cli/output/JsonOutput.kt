package com.cyvarel.spatial.primer.cli.output

/** Result models that can be rendered as JSON. */
interface JsonOutput {
    /** Returns the JSON-serialized string for this model. */
    fun renderJson(): String
}

/**
 * Returns the unsupported-sentinel JSON string.
 * Emitted when --json is requested for a command that does not support it.
 */
fun unsupportedJsonOutput(): String =
    """{"supported": false, "message": "output --json not support for this command."}"""
