@file:JvmName("ToolsCommandKt")

package com.cyvarel.spatial.primer.cli

fun ToolArtifact.toolName(): String {
    return if (this == ToolArtifact.agent_vault) "agent-vault" else this.name
}

fun ToolArtifact.platformForResolver(): String? {
    return if (this == ToolArtifact.agent_vault) "spatial" else null
}

fun supportedArtifactsHelp(includeAll: Boolean = true): String {
    val artifacts = ToolArtifact.values().map { it.toolName() }
    val list = if (includeAll) {
        (listOf("all") + artifacts).joinToString(", ")
    } else {
        artifacts.joinToString(", ")
    }
    return list
}
