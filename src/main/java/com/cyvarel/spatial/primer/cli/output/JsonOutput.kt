package com.cyvarel.spatial.primer.cli.output

/** Result models that can be rendered as JSON. */
interface JsonOutput {
    /** Returns the JSON-serialized string for this model. */
    fun renderJson(): String
}
