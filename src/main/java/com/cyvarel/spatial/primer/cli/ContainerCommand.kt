/*
 * Groups container-management subcommands under the "container" command, currently only the add
 * subcommand.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands

internal class ContainerCommand : CliktCommand(
    help = "Manage containers",
    name = "container"
) {
    /**
     * Does nothing itself; Clikt then runs the chosen subcommand.
     */
    override fun run() {
    }

    init {
        subcommands(
            ContainerAddCommand(),
        )
    }
}
