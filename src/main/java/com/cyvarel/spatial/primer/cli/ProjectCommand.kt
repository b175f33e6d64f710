/*
 * Registers InitCommand and UseSdkCommand under a "project" parent whose own run does nothing, so
 * only the subcommands do work.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

internal class ProjectCommand : CliktCommand(
    help = "Manage spatial projects",
    name = "project"
) {
    override fun run() {
    }

    init {
        subcommands(
            InitCommand(),
            UseSdkCommand(),
        )
    }
}
