/*
 * Maps each target platform to the text accepted for it on the command line.
 */
package com.cyvarel.spatial.primer.cli

/**
 * Target platform for project creation.
 */
public enum class Platform(public val cliValue: String) {
    SPATIAL("spatial"),
    UNITY("unity"),
    UNREAL_ENGINE("unreal-engine");

    public companion object {
        /**
         * Matches whole values ignoring case, so "Unity" gives UNITY while "unreal" gives null.
         */
        public fun fromCli(value: String): Platform? =
            entries.find { it.cliValue.equals(value, ignoreCase = true) }

        public fun cliValues(): List<String> = entries.map { it.cliValue }
    }
}
