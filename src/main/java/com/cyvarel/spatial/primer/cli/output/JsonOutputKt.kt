@file:JvmName("JsonOutputKt")

package com.cyvarel.spatial.primer.cli.output

/**
 * Returns the unsupported-sentinel JSON string.
 * Emitted when --json is requested for a command that does not support it.
 */
fun unsupportedJsonOutput(): String =
    """{"supported": false, "message": "output --json not support for this command."}"""
