package com.cyvarel.spatial.primer.cli.utils

import java.nio.file.Path
import java.nio.file.Paths

object PathUtils {
    /** The PICO home: `$PICO_HOME` when set, else `~/.pico`. */
    fun getDefaultSdkPath(): Path =
        System.getenv("PICO_HOME")?.takeIf { it.isNotBlank() }?.let { Paths.get(it) }
            ?: Paths.get(System.getProperty("user.home"), ".pico")
}
