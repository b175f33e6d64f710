@file:JvmName("ToolsCommandKt")

package com.cyvarel.spatial.primer.cli

fun toolName(artifact: ToolArtifact): String {
    return if (artifact == ToolArtifact.agent_vault) "agent-vault" else artifact.name
}

fun platformForResolver(artifact: ToolArtifact): String? {
    return if (artifact == ToolArtifact.agent_vault) "spatial" else null
}

fun supportedArtifactsHelp(includeAll: Boolean = true): String {
    val artifacts = ToolArtifact.values().map { toolName(it) }
    val list = if (includeAll) {
        (listOf("all") + artifacts).joinToString(", ")
    } else {
        artifacts.joinToString(", ")
    }
    return list
}
