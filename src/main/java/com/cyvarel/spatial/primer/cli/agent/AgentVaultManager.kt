package com.cyvarel.spatial.primer.cli.agent

import com.cyvarel.spatial.primer.cli.template.TemplateConfig
import com.cyvarel.spatial.primer.cli.template.TemplateManager
import com.cyvarel.spatial.primer.cli.utils.ExtractUtils
import com.cyvarel.spatial.primer.cli.utils.VendorUrl
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URL
import java.nio.file.Path
import java.util.zip.ZipFile

/** The agent-vault part of `primer-cli.json`: minor version -> versions, newest first. */
@Serializable
data class AgentVaultConfig(
    val agent_vault: List<Map<String, List<String>>>? = null,
)

/** Mirrors [TemplateManager] for the agent vault, from the same `primer-cli.json`. */
object AgentVaultManager {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Fetch the configuration JSON that TemplateManager reads, keeping its `agent_vault` list.
     */
    fun fetchConfiguration(channel: String): AgentVaultConfig? {
        val urlStr = VendorUrl.resolve(TemplateManager.getConfigurationUrl(channel))
        if (urlStr.isEmpty()) {
            return null
        }
        return try {
            json.decodeFromString<AgentVaultConfig>(URL(urlStr).readText())
        } catch (e: Exception) {
            println("Failed to fetch agent-vault configuration from $urlStr: ${e.message}")
            null
        }
    }

    /**
     * Get a list of available agent-vault versions for a specified minor version.
     */
    fun getAvailableVersions(config: AgentVaultConfig, minorVersion: String): List<String> =
        TemplateManager.getAvailableTemplateVersions(TemplateConfig(config.agent_vault ?: emptyList()), minorVersion)

    fun getLatestVersion(config: AgentVaultConfig, minorVersion: String): String? =
        getAvailableVersions(config, minorVersion).firstOrNull()

    /** The package URL, beside the templates zips: `…/agent-vault/<minor>/agent-vault-<version>.zip`. */
    fun getDownloadUrl(channel: String, minorVersion: String, specificVersion: String): String {
        val baseUrl = TemplateManager.getConfigurationUrl(channel).substringBefore("/primer-cli/")
        return VendorUrl.resolve("$baseUrl/agent-vault/$minorVersion/agent-vault-$specificVersion.zip")
    }

    /** The package's top-level `layout.json`, or null when it has none. */
    fun extractEmbeddedLayoutBytes(zip: Path): ByteArray? =
        ZipFile(zip.toFile()).use { zipFile ->
            zipFile.getEntry("layout.json")?.let { entry -> zipFile.getInputStream(entry).use { it.readBytes() } }
        }

    fun extractZip(zip: Path, dest: Path) {
        ExtractUtils.extractArchive(zip, dest, stripRoot = false)
    }
}
