/*
 * Groups the install, uninstall, list, start and delete subcommands under a "tools" parent whose
 * own run does nothing. It also provides helpers that map a ToolArtifact to its command-line name
 * and its resolver platform. Only agent_vault departs from the default in both helpers.
 */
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

fun toolName(artifact: ToolArtifact): String {
    return if (artifact == ToolArtifact.agent_vault) "agent-vault" else artifact.name
}

fun platformForResolver(artifact: ToolArtifact): String? {
    return if (artifact == ToolArtifact.agent_vault) "spatial" else null
}

/**
 * With includeAll the text reads "all, emulator, editor, templates, agent-vault"; without it the
 * leading "all" is dropped.
 */
fun supportedArtifactsHelp(includeAll: Boolean = true): String {
    val artifacts = ToolArtifact.values().map { toolName(it) }
    return if (includeAll) {
        (listOf("all") + artifacts).joinToString(", ")
    } else {
        artifacts.joinToString(", ")
    }
}
