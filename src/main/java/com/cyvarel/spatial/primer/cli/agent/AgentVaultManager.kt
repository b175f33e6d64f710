package com.cyvarel.spatial.primer.cli.agent

import kotlinx.serialization.Serializable
import java.nio.file.Path

/** The agent-vault part of `primer-cli.json`: minor version -> versions, newest first. */
@Serializable
data class AgentVaultConfig(
    val agent_vault: List<Map<String, List<String>>>? = null,
)

object AgentVaultManager {
    fun fetchConfiguration(channel: String): AgentVaultConfig? = TODO("see the tools issue")

    fun getAvailableVersions(config: AgentVaultConfig, minorVersion: String): List<String> = TODO("see the tools issue")

    fun getLatestVersion(config: AgentVaultConfig, minorVersion: String): String? = TODO("see the tools issue")

    fun getDownloadUrl(channel: String, minorVersion: String, specificVersion: String): String = TODO("see the tools issue")

    fun extractEmbeddedLayoutBytes(zip: Path): ByteArray? = TODO("see the tools issue")

    fun extractZip(zip: Path, dest: Path): Unit = TODO("see the tools issue")
}
