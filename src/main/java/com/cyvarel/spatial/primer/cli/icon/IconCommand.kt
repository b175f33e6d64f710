package com.cyvarel.spatial.primer.cli.icon

import com.github.ajalt.clikt.core.CliktCommand

class IconCommand : CliktCommand(
    name = "icon",
    help = "Manage spatial icons",
) {
    /**
     * Empty body: Clikt runs this before any subcommand, adding no work.
     */
    override fun run() = Unit
}
