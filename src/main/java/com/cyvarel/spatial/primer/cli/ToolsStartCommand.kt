/*
 * Groups the emulator and editor start subcommands. Its own run is empty, so only the chosen
 * subcommand does any work.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

class ToolsStartCommand : CliktCommand(name = "start", help = "Start a Spatial SDK tool") {
    init {
        subcommands(
            ToolsStartEmulatorCommand(),
            ToolsStartEditorCommand()
        )
    }

    override fun run() {}
}
