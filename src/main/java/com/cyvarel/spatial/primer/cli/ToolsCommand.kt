package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

class ToolsCommand : CliktCommand(name = "tools", help = "Manage Spatial SDK toolchains (Emulator, Editor)") {
    init {
        subcommands(
            ToolsInstallCommand(),
            ToolsUninstallCommand(),
            ToolsListCommand(),
            ToolsStartCommand(),
            ToolsDeleteCommand()
        )
    }

    override fun run() {
    }
}
