/*
 * Enumerates four tool artifacts; toolName shows agent_vault as agent-vault.
 */
package com.cyvarel.spatial.primer.cli

enum class ToolArtifact {
    emulator, editor, templates, agent_vault
}
