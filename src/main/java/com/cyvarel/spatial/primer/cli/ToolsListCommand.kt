/*
 * Implements the tools list subcommand, which prints the available versions of each chosen tool
 * for each chosen download source and marks which ones are installed under the target location.
 * Missing location, artifact and source values are filled in through ToolsInteractiveFlow prompts
 * before anything is fetched. Within each source, agent-vault and templates come from their own
 * managers' configurations and are grouped by minor version. Every other artifact is read from one
 * shared XML configuration through ConfigFetcher and XmlParser. Install paths for all artifacts
 * come from InstallLayoutResolver.resolveToolDir.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.agent.AgentVaultManager
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.template.TemplateManager
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.utils.ConfigFetcher
import com.cyvarel.spatial.primer.cli.utils.XmlParser
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import java.nio.file.Files
import java.nio.file.Path

class ToolsListCommand : CliktCommand(name = "list", help = "List available Spatial SDK tools") {

    /**
     * Plain text rather than a Clikt choice, so it is only checked later in run against
     * ToolArtifact constant names, with "all" meaning every artifact.
     */
    val artifact by option("--artifact", help = "Tool to list (${supportedArtifactsHelp(includeAll = true)})")
    val source by option("--source", help = "Download source (internal, cn, global, all)")
        .choice("internal", "cn", "global", "all", ignoreCase = true)
    val location by option("--location", help = "Target SDK installation path").path()
    override fun run() {
        // The class does not implement JsonOutput, so in JSON mode the command prints only the
        // unsupported message and lists nothing.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        // The artifact prompt and the source prompt both use this function.
        val promptFunc = PromptUtils::promptText

        // Prompt for location if not given
        val targetLocation = ToolsInteractiveFlow.promptLocation(location)

        // An explicit "all" is passed on as null, the same as an absent option, so the prompt
        // helper receives only a concrete artifact or nothing.
        val artifactOpt = if (artifact == "all") null else artifact
        // Prompt for artifact if the option was not provided
        val currentArtifactStr = ToolsInteractiveFlow.promptArtifact(artifactOpt, true, promptFunc)
        // The helper's result is checked for "all" again, since it can return that value after
        // prompting.
        val artifactsToList = if (currentArtifactStr == "all") {
            ToolArtifact.values().toList()
        } else {
            try {
                // valueOf needs an exact constant name. An unknown name prints an error worded
                // like Clikt's option validation and ends the command before any fetch.
                listOf(ToolArtifact.valueOf(currentArtifactStr))
            } catch (e: IllegalArgumentException) {
                echoSafe("Error: invalid value for --artifact: invalid choice: $currentArtifactStr. (choose from ${supportedArtifactsHelp(includeAll = true)})")
                return
            }
        }

        // As with the artifact, "all" becomes null before the prompt. Any other choice is turned
        // into the CLI DownloadSource constant with the same name.
        val sourceOpt = if (source == "all") null else source?.let { DownloadSource.valueOf(it) }
        val currentSourceStr = ToolsInteractiveFlow.promptSource(sourceOpt, true, promptFunc)
        val sourcesToList = if (currentSourceStr == "all") {
            // "all" expands to cn and global only, so the internal source is listed only when it
            // is chosen on its own.
            mutableListOf(DownloadSource.cn, DownloadSource.global)
        } else {
            listOf(DownloadSource.valueOf(currentSourceStr))
        }

        echoSafe("Listing available tools...")

        // Convert CLI enum to internal enum
        val sources = sourcesToList.map { src ->
            src to when (src) {
                // The CLI enum and the utils enum are kept as a pair. The CLI name is passed to
                // the agent-vault and template managers, and the utils value is passed to
                // ConfigFetcher.
                DownloadSource.internal -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.INTERNAL
                DownloadSource.cn -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.CN
                DownloadSource.global -> com.cyvarel.spatial.primer.cli.utils.DownloadSource.GLOBAL
            }
        }

        // Each source gets its own section. Within a section the order is fixed: agent-vault, then
        // templates, then the remaining artifacts, whatever order the artifacts were selected in.
        for ((cliSource, utilSource) in sources) {
            echoSafe("\n--- Source: $cliSource ---")

            // agent-vault is listed by minor version from its own configuration
            if (artifactsToList.contains(ToolArtifact.agent_vault)) {
                echoSafe("Artifact: agent-vault")
                // A failed fetch only prints a message, and the loop goes on to templates and the
                // other artifacts for the same source.
                val config = AgentVaultManager.fetchConfiguration(cliSource.name)
                
                if (config == null) {
                    echoSafe("  Failed to fetch agent-vault configuration.")
                } else {
                    // Minor versions are the keys of every map in the list, de-duplicated in
                    // first-seen order. A null list gives an empty result and the "no versions"
                    // message.
                    val minorVersions = config.agent_vault?.flatMap { it.keys }?.distinct() ?: emptyList()
                    
                    if (minorVersions.isEmpty()) {
                        echoSafe("  No agent-vault versions found.")
                    } else {
                        for (mv in minorVersions) {
                            val resolvedPath = InstallLayoutResolver.resolveToolDir(targetLocation, mv, toolName(ToolArtifact.agent_vault), platformForResolver(ToolArtifact.agent_vault))
                            // A tool counts as installed only if its directory exists, is a
                            // directory and holds at least one entry. The short-circuit keeps
                            // Files.list from running on a missing path, and use closes the
                            // directory stream.
                            val isInstalled = Files.exists(resolvedPath) && Files.isDirectory(resolvedPath) && Files.list(resolvedPath).use { it.findAny().isPresent }
                            val installedStatusSelected = if (isInstalled) " * (installed)" else ""

                            val specificVersions = AgentVaultManager.getAvailableVersions(config, mv)
                            // The first entry returned by getAvailableVersions is labelled
                            // [latest], so that label depends on the order that method returns.
                            val latestVersion = specificVersions.firstOrNull()
                            echoSafe("  - Minor Version: $mv  Path: $resolvedPath$installedStatusSelected")
                            if (specificVersions.isEmpty()) {
                                echoSafe("      No specific versions found.")
                            } else {
                                for (sv in specificVersions) {
                                    val latestStatusSelected = if (sv == latestVersion) " [latest]" else ""
                                    echoSafe("      - $sv$latestStatusSelected")
                                }
                            }
                        }
                    }
                }
            }

            // templates are listed by minor version from their own configuration
            if (artifactsToList.contains(ToolArtifact.templates)) {
                echoSafe("Artifact: templates")
                val config = TemplateManager.fetchConfiguration(cliSource.name)
                
                if (config == null) {
                    echoSafe("  Failed to fetch template configuration.")
                } else {
                    // Unlike agent_vault, templates is read without a null check, so an empty list
                    // is the only way to reach the "no versions" message.
                    val minorVersions = config.templates.flatMap { it.keys }.distinct()
                    
                    if (minorVersions.isEmpty()) {
                        echoSafe("  No template versions found.")
                    } else {
                        for (mv in minorVersions) {
                            val resolvedPath = InstallLayoutResolver.resolveToolDir(targetLocation, mv, toolName(ToolArtifact.templates), platformForResolver(ToolArtifact.templates))
                            val isInstalled = Files.exists(resolvedPath) && Files.isDirectory(resolvedPath) && Files.list(resolvedPath).use { it.findAny().isPresent }
                            val installedStatusSelected = if (isInstalled) " * (installed)" else ""

                            val specificVersions = TemplateManager.getAvailableTemplateVersions(config, mv)
                            val latestVersion = specificVersions.firstOrNull()
                            echoSafe("  - Minor Version: $mv  Path: $resolvedPath$installedStatusSelected")
                            if (specificVersions.isEmpty()) {
                                echoSafe("      No specific versions found.")
                            } else {
                                for (sv in specificVersions) {
                                    val latestStatusSelected = if (sv == latestVersion) " [latest]" else ""
                                    echoSafe("      - $sv$latestStatusSelected")
                                }
                            }
                        }
                    }
                }
            }

            // All other artifacts share one ConfigFetcher call per source, and that fetch is
            // skipped when only agent-vault or templates were chosen.
            val regularArtifacts = artifactsToList.filter { it != ToolArtifact.templates && it != ToolArtifact.agent_vault }
            if (regularArtifacts.isNotEmpty()) {
                // Success and Cached list the artifacts in the same way and differ only in the
                // header line. Error prints one line, and the loop moves on to the next source.
                when (val result = ConfigFetcher.fetchConfigWithStatus(utilSource)) {
                    is ConfigFetcher.ConfigResult.Success -> {
                        echoSafe("Successfully fetched latest configuration.")
                        for (art in regularArtifacts) {
                            echoSafe("Artifact: ${toolName(art)}")
                            val versions = XmlParser.getAllVersions(result.xml, art)
                            val installedVers = ToolsInteractiveFlow.getInstalledVersions(targetLocation, art)

                            if (versions.isEmpty()) {
                                echoSafe("  No compatible versions found.")
                            } else {
                                for (v in versions) {
                                    // The minor version is the first two dot-separated parts, so
                                    // "1.4.2" gives "1.4". A version with no dot, such as "7", is
                                    // used whole.
                                    val onlineMv = v.version.split(".").let {
                                        if (it.size >= 2) "${it[0]}.${it[1]}" else v.version
                                    }
                                    // A local version matches when it equals the online version,
                                    // equals its minor version or starts with that minor version
                                    // and a dot. For example, an installed "1.4.0" marks both
                                    // "1.4.2" and "1.4.5" as installed.
                                    val isInstalled = installedVers.any { 
                                        it == v.version || it.startsWith("$onlineMv.") || it == onlineMv 
                                    }
                                    // The path is resolved from the minor version, so every listed
                                    // version in the same minor shows the same path.
                                    val resolvedPath = InstallLayoutResolver.resolveToolDir(targetLocation, onlineMv, toolName(art), platformForResolver(art))
                                    val installedStatusSelected = if (isInstalled) " * (installed)" else ""
                                    echoSafe("  - Version: ${v.version} (OS: ${v.os}, Arch: ${v.arch})$installedStatusSelected  Path: $resolvedPath")
                                }
                            }
                        }
                    }
                    is ConfigFetcher.ConfigResult.Cached -> {
                        // The cached XML goes through the same listing as a fresh fetch, and only
                        // this warning tells the two cases apart.
                        echoSafe("Warning: Failed to fetch from remote, displaying cached local data.")
                        for (art in regularArtifacts) {
                            echoSafe("Artifact: ${toolName(art)}")
                            val versions = XmlParser.getAllVersions(result.xml, art)
                            val installedVers = ToolsInteractiveFlow.getInstalledVersions(targetLocation, art)

                            if (versions.isEmpty()) {
                                echoSafe("  No compatible versions found.")
                            } else {
                                for (v in versions) {
                                    val onlineMv = v.version.split(".").let {
                                        if (it.size >= 2) "${it[0]}.${it[1]}" else v.version
                                    }
                                    val isInstalled = installedVers.any { 
                                        it == v.version || it.startsWith("$onlineMv.") || it == onlineMv 
                                    }
                                    val resolvedPath = InstallLayoutResolver.resolveToolDir(targetLocation, onlineMv, toolName(art), platformForResolver(art))
                                    val installedStatusSelected = if (isInstalled) " * (installed)" else ""
                                    echoSafe("  - Version: ${v.version} (OS: ${v.os}, Arch: ${v.arch})$installedStatusSelected  Path: $resolvedPath")
                                }
                            }
                        }
                    }
                    is ConfigFetcher.ConfigResult.Error -> {
                        // Regular artifacts are skipped for this source, but any agent-vault or
                        // template output already printed above it stays.
                        echoSafe("Error: Failed to fetch configuration from $cliSource and no local cache available.")
                    }
                }
            }
        }
    }
}
