/*
 * Prints the CLI banner once per run, unless JSON or no-banner mode is on.
 */
package com.cyvarel.spatial.primer.cli.ui

import com.cyvarel.spatial.primer.cli.context.GlobalContext

/** The primer-cli text banner, printed at most once per run. */
object Banner {
    /**
     * The getter also reports true in no-banner mode, so print() returns early without writing.
     */
    var hasPrinted: Boolean = false
        get() = field || GlobalContext.isNoBannerMode

    fun rendered(): String = """
        |  ___ ___ ___ __  __ ___ ___       ___ _    ___
        | | _ \ _ \_ _|  \/  | __| _ \___  / __| |  |_ _|
        | |  _/   /| || |\/| | _||   /___|| (__| |__ | |
        | |_| |_|_\___|_|  |_|___|_|_\     \___|____|___|
        |""".trimMargin()

    fun print() {
        // JSON mode suppresses the banner without marking it printed.
        if (hasPrinted || GlobalContext.isJsonMode) return
        hasPrinted = true
        println(rendered())
    }
}
