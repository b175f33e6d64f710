/*
 * Registers the add, import and remove subcommands under an "editor-module" parent whose own run
 * does nothing, so only the subcommands do work.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

internal class EditorModuleCommand : CliktCommand(
    help = "Manage editor modules",
    name = "editor-module"
) {
    override fun run() {
    }

    init {
        subcommands(
            EditorModuleAddCommand(),
            EditorModuleImportCommand(),
            RemoveCommand(),
        )
    }
}
