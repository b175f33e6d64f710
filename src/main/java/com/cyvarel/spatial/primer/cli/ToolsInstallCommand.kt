/*
 * Installs one or all SDK tools by resolving a download URL and version, fetching the archive into
 * a temporary directory, and extracting it under a versioned folder of the chosen SDK location.
 * Each artifact follows one of three lookup paths: templates and agent-vault read their own
 * version configuration through their managers, and every other tool reads an XML configuration
 * through ConfigFetcher and XmlParser. The folder name comes from the version's major.minor part,
 * and for agent-vault it may be rechosen after reading a layout embedded in the package. Most
 * per-artifact failures skip to the next artifact. An unavailable agent-vault platform ends the
 * whole run.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.agent.AgentVaultManager
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.template.TemplateManager
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.utils.ConfigFetcher
import com.cyvarel.spatial.primer.cli.utils.DownloadUtils
import com.cyvarel.spatial.primer.cli.utils.ExtractUtils
import com.cyvarel.spatial.primer.cli.utils.PackageXmlGenerator
import com.cyvarel.spatial.primer.cli.utils.XmlParser
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver

import java.nio.file.Files
import java.nio.file.Path

/**
 * Options are read once; run() fills in missing values through ToolsInteractiveFlow prompts and
 * then loops over the chosen artifacts.
 */
class ToolsInstallCommand : CliktCommand(name = "install", help = "Install a Spatial SDK tool") {
    /**
     * Raw string, checked in run() against the ToolArtifact constant names or the special value
     * "all".
     */
    val artifact by option("--artifact", help = "Tool to install (${supportedArtifactsHelp(false)})")

    /**
     * Accepted values are the DownloadSource constant names, matched without regard to case.
     */
    private val source by option("--source", help = "Download source")
        .choice(DownloadSource.values().associateBy { it.name }, ignoreCase = true)

    val location by option("--location", help = "Target SDK installation path")
        .path()

    /**
     * For templates and agent-vault this value is used as a minor-version key of the
     * configuration, not as a full version.
     */
    val version by option("--version", help = "Specific version to install (e.g. 0.10.1)")
    val latest by option("--latest", help = "Automatically install the latest available version").flag()

    val acceptLicense by option("--accept-license", help = "Automatically accept the SDK license agreement").flag()
    /**
     * Only skips the confirmation prompt for a non-empty target directory; extraction still writes
     * into that directory.
     */
    val force by option("--force", help = "Force overwrite target directory even if not empty").flag()
    /**
     * Kept as a raw string and resolved per artifact by promptPlatform, only when agent-vault is
     * being installed.
     */
    val platform by option(
        "--platform",
        help = "Platform target for the agent-vault install flow (" +
            Platform.cliValues().joinToString(", ") +
            "); default: ${Platform.SPATIAL.cliValue}. Ignored for non agent-vault tools."
    )
        
    override fun run() {
        // Refuses to run in JSON mode because this command does not implement JsonOutput.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }
        // Adapts PromptUtils to the (message, default) shape that the ToolsInteractiveFlow helpers
        // take.
        val promptFunc = { msg: String, def: String? -> PromptUtils.promptText(msg, def) }

        val targetLocation = ToolsInteractiveFlow.promptLocation(location)

        val currentArtifactStr = ToolsInteractiveFlow.promptArtifact(artifact, true, promptFunc)
        // "all" expands to every ToolArtifact constant in declaration order; any other value must
        // match a constant name exactly.
        val artifactsToInstall: List<ToolArtifact> = if (currentArtifactStr == "all") {
            ToolArtifact.values().toList()
        } else {
            try {
                listOf(ToolArtifact.valueOf(currentArtifactStr))
            } catch (e: IllegalArgumentException) {
                echoSafe("Error: invalid value for --artifact: invalid choice: $currentArtifactStr. (choose from ${supportedArtifactsHelp(true)})")
                return
            }
        }

        val currentSourceStr = ToolsInteractiveFlow.promptSource(source, false, promptFunc)
        val currentSource = DownloadSource.valueOf(currentSourceStr)

        // --latest wins: every branch below checks latest before it looks at version.
        if (latest && version != null) {
            echoSafe("Warning: --latest flag is specified, ignoring --version")
        }

        if (platform != null) {
            // --platform is only meaningful for the agent-vault install flow
            val installingAgentVault = artifactsToInstall.any { it == ToolArtifact.agent_vault }
            if (!installingAgentVault) {
                echoSafe("Warning: --platform is only used by the agent-vault install flow; ignoring for other tools.")
            }
        }

        // A "continue" skips only the current artifact, so later artifacts in an "all" run are
        // still attempted.
        for (currentArtifact in artifactsToInstall) {
            // Only agent-vault resolves a platform; other tools use none.
            val resolvedPlatform: Platform? = if (currentArtifact == ToolArtifact.agent_vault) {
                ToolsInteractiveFlow.promptPlatform(platform, promptFunc)
            } else {
                null
            }
            // Uses return rather than continue, so any remaining artifacts are not installed
            // either.
            if (resolvedPlatform == Platform.UNITY || resolvedPlatform == Platform.UNREAL_ENGINE) {
                echoSafe(
                    "Error: agent-vault for platform '${resolvedPlatform.cliValue}' is not yet available for download.",
                )
                return
            }
            val resolverPlatform: String? = resolvedPlatform?.cliValue
            // Maps this command's DownloadSource to the utils enum that ConfigFetcher expects.
            val utilSource = when (currentSource) {
                DownloadSource.internal -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.INTERNAL
                DownloadSource.cn -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.CN
                DownloadSource.global -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.GLOBAL
            }

            // Left uninitialised: each branch below either assigns all three values or continues,
            // which satisfies definite assignment.
            var artifactUrl: String
            var artifactVersion: String
            var artifactChecksum: String?

            if (currentArtifact == ToolArtifact.templates) {
                val config = TemplateManager.fetchConfiguration(currentSource.name)
                if (config == null) {
                    echoSafe("Error: Failed to fetch template configuration.")
                    continue
                }
                
                // Collects every minor-version key across all entries of the template map.
                val allMinorVersions = config.templates.flatMap { it.keys }
                
                // Latest compares keys as zero-padded segments, so "0.9" becomes "00000.00009" and
                // "0.11" becomes "00000.00011", and 0.11 wins; a non-numeric segment counts as 0.
                // An empty list falls back to "0.11".
                val minorVersion = if (latest) {
                    // Simple semantic version sort. 
                    allMinorVersions.maxByOrNull { v -> v.split(".").map { it.toIntOrNull()?:0 }.joinToString(".") { it.toString().padStart(5, '0') } } ?: "0.11"
                } else {
                    // Without --version, the first key in configuration order is used, not the
                    // highest.
                    version ?: allMinorVersions.firstOrNull() ?: "0.11"
                }

                val specificVersion = TemplateManager.getLatestTemplateVersion(config, minorVersion)
                if (specificVersion == null) {
                    // The message depends on whether the minor version came from the user or from
                    // the configuration.
                    if (version != null) {
                        echoSafe("Error: Failed to find template version for $minorVersion")
                    } else {
                        echoSafe("Error: Failed to find any template versions in configuration.")
                    }
                    continue
                }
                
                // Templates carry no checksum, so the verification step below is skipped for them.
                artifactChecksum = null
                artifactVersion = specificVersion
                artifactUrl = TemplateManager.getTemplateDownloadUrl(currentSource.name, minorVersion, specificVersion)
                echoSafe("Installing $currentArtifact version $artifactVersion from $currentSource to $targetLocation")
            } else if (currentArtifact == ToolArtifact.agent_vault) {
                val config = AgentVaultManager.fetchConfiguration(currentSource.name)
                if (config == null) {
                    echoSafe("Error: Failed to fetch agent-vault configuration.")
                    continue
                }

                // A missing agent_vault section gives an empty list, which leads to the "0.13"
                // fallback.
                val allMinorVersions = config.agent_vault?.flatMap { it.keys } ?: emptyList()
                val minorVersion = if (latest) {
                    allMinorVersions.maxByOrNull { v -> v.split(".").map { it.toIntOrNull()?:0 }.joinToString(".") { it.toString().padStart(5, '0') } } ?: "0.13"
                } else {
                    version ?: allMinorVersions.firstOrNull() ?: "0.13"
                }

                val specificVersion = AgentVaultManager.getLatestVersion(config, minorVersion)
                if (specificVersion == null) {
                    if (version != null) {
                        echoSafe("Error: Failed to find agent-vault version for $minorVersion")
                    } else {
                        echoSafe("Error: Failed to find any agent-vault versions in configuration.")
                    }
                    continue
                }

                artifactChecksum = null
                artifactVersion = specificVersion
                artifactUrl = AgentVaultManager.getDownloadUrl(currentSource.name, minorVersion, specificVersion)
                echoSafe("Installing ${toolName(currentArtifact)} version $artifactVersion from $currentSource to $targetLocation")
            } else {
                // A Cached result still proceeds with the local copy after a warning; only Error
                // skips the artifact.
                val result = ConfigFetcher.fetchConfigWithStatus(utilSource)
                val xml = when (result) {
                    is ConfigFetcher.ConfigResult.Success -> result.xml
                    is ConfigFetcher.ConfigResult.Cached -> {
                        echoSafe("Warning: Failed to fetch configuration from remote, using local cache.")
                        result.xml
                    }
                    is ConfigFetcher.ConfigResult.Error -> {
                        echoSafe("Error: Failed to fetch configuration")
                        continue
                    }
                }

                val availableVersions = XmlParser.getAllVersions(xml, currentArtifact).map { it.version }
                
                // Latest takes the first entry in the order XmlParser returns; this code does not
                // sort.
                val currentVersion = if (latest) {
                    val firstVersion = availableVersions.firstOrNull()
                    if (firstVersion == null) {
                        echoSafe("Error: No versions available")
                        continue
                    }
                    firstVersion
                } else {
                    try {
                        // An exception from the prompt, such as an unknown version, is reported
                        // and the artifact is skipped.
                        ToolsInteractiveFlow.promptVersion(version, availableVersions, promptFunc)
                    } catch (e: Exception) {
                        echoSafe("Error: ${e.message}")
                        continue
                    }
                }

                val artifactInfo = XmlParser.getBestArtifact(xml, currentArtifact, currentVersion)
                if (artifactInfo == null) {
                    echoSafe("Error: Failed to find artifact information for $currentArtifact (version: $currentVersion)")
                    continue
                }

                artifactUrl = artifactInfo.url
                artifactChecksum = artifactInfo.checksum
                // The stored version comes from the matched artifact entry and feeds both the
                // folder name and package.xml.
                artifactVersion = artifactInfo.version
                echoSafe("Installing ${toolName(currentArtifact)} version $currentVersion from $currentSource to $targetLocation")
            }

            // A fresh temporary directory per artifact; it is removed on every path that follows.
            val tempDir = Files.createTempDirectory("pico-tools")
            // The archive keeps its remote file name, which is the last segment of the URL.
            val fileName = artifactUrl.substringAfterLast("/")
            val tempFile = tempDir.resolve(fileName)
            
            // Resolve target directory using InstallLayoutResolver
            // Derive <major.minor> from <version> (e.g. "0.11.25827.24" -> "0.11")
            val versionParts = artifactVersion.split(".")
            // For example "0.11.25827.24" gives "0.11"; a version with a single segment such as
            // "1" is used as it is.
            val baseVersion = if (versionParts.size >= 2) "${versionParts[0]}.${versionParts[1]}" else artifactVersion
            // Declared var because the agent-vault path may re-resolve the directory once the
            // package layout is known.
            var targetDir = InstallLayoutResolver.resolveToolDir(targetLocation, baseVersion, toolName(currentArtifact), resolverPlatform)
            
            // Handle target existence
            if (!force && Files.exists(targetDir) && Files.list(targetDir).use { it.findAny().isPresent }) {
                // The default is "N"; only "y", in any case, proceeds, and a null reply aborts.
                val confirm = PromptUtils.promptText("Target directory $targetDir is not empty. Proceed? [y/N]", "N")
                if (confirm?.lowercase() != "y") {
                    echoSafe("Installation aborted.")
                    // Nothing has been downloaded yet, so the directory is still empty and
                    // deleteIfExists can remove it.
                    Files.deleteIfExists(tempDir)
                    continue
                }
            }

            // The license prompt runs once per artifact, so an "all" run asks for each tool unless
            // --accept-license is given.
            if (!acceptLicense) {
                val accepted = ToolsInteractiveFlow.promptLicenseAgreement(promptFunc)
                if (!accepted) {
                    echoSafe("Error: License agreement declined. Installation aborted.")
                    Files.deleteIfExists(tempDir)
                    continue
                }
            } else {
                echoSafe("License agreement automatically accepted via --accept-license flag.")
            }

            // The finally block also runs on the continue statements inside this try, so temporary
            // files are always cleaned up.
            try {
                echoSafe("Source URL: $artifactUrl")
                echoSafe("Target Path: $targetDir")

                val success = DownloadUtils.downloadFile(artifactUrl, tempFile)
                if (!success) {
                    echoSafe("Error: Download failed.")
                    continue
                }

                // Verify checksum
                if (artifactChecksum != null) {
                    echoSafe("Verifying checksum...")
                    // Only the tools from the XML configuration reach this step with a checksum.
                    val verified = DownloadUtils.verifyChecksum(tempFile, artifactChecksum)
                    if (!verified) {
                        echoSafe("Error: Checksum verification failed. The downloaded file may be corrupted.")
                        Files.deleteIfExists(tempFile)
                        continue
                    } else {
                        echoSafe("Checksum verified.")
                    }
                }

                // Agent-vault may ship its own layout.json; a failure to read it is treated the
                // same as a missing layout.
                if (currentArtifact == ToolArtifact.agent_vault) {
                    val layoutBytes = try {
                        AgentVaultManager.extractEmbeddedLayoutBytes(tempFile)
                    } catch (e: Exception) {
                        echoSafe("Warning: failed to inspect agent-vault package for layout.json: ${e.message}")
                        null
                    }

                    if (layoutBytes != null) {
                        // Writing the layout can change where resolveToolDir points, so the
                        // directory is resolved again only when the layout was applied.
                        val layoutApplied = InstallLayoutResolver.writeLayout(targetLocation, baseVersion, layoutBytes)
                        if (layoutApplied) {
                            targetDir = InstallLayoutResolver.resolveToolDir(targetLocation, baseVersion, toolName(currentArtifact), resolverPlatform)
                            echoSafe("Workspace layout written to ${InstallLayoutResolver.metadataPath(targetLocation, baseVersion)}")
                            echoSafe("Resolved install directory: $targetDir")
                        } else {
                            // Legacy path is location/baseVersion/toolName, for example "0.13"
                            // under the SDK location, then the tool folder.
                            targetDir = targetLocation.resolve(baseVersion).resolve(toolName(currentArtifact)).normalize()
                            echoSafe("Warning: package layout.json failed validation; falling back to legacy path $targetDir")
                        }
                    } else {
                        targetDir = targetLocation.resolve(baseVersion).resolve(toolName(currentArtifact)).normalize()
                        echoSafe("No layout.json found in agent-vault package; using legacy install path $targetDir")
                    }
                }

                // Ensure target directory exists and extract
                if (!Files.exists(targetDir)) {
                    // Needed on a fresh install; an existing directory is reused and extraction
                    // writes into it.
                    Files.createDirectories(targetDir)
                }
                
                echoSafe("Extracting archive...")
                if (currentArtifact == ToolArtifact.agent_vault) {
                    // Agent-vault uses its own zip extraction, and the other tools use the generic
                    // archive extractor.
                    AgentVaultManager.extractZip(tempFile, targetDir)
                } else {
                    // Only the emulator and editor archives have their top-level folder stripped
                    // during extraction.
                    val stripRoot = currentArtifact == ToolArtifact.emulator || currentArtifact == ToolArtifact.editor
                    ExtractUtils.extractArchive(tempFile, targetDir, stripRoot)
                }

                // Generate package.xml
                echoSafe("Generating package.xml...")
                // Writes package.xml into the tool folder using the resolved full version.
                PackageXmlGenerator.generate(targetDir, currentArtifact, artifactVersion, true)

                echoSafe("Successfully installed ${toolName(currentArtifact)} to $targetDir")
            } finally {
                // Cleanup temp files
                Files.deleteIfExists(tempFile)
                // The file is deleted before the directory, because deleteIfExists cannot remove a
                // non-empty directory.
                Files.deleteIfExists(tempDir)
            }
        }
    }
}
