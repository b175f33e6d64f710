/*
 * Removes installed tool directories: run resolves the location and the artifact choice, where
 * "all" expands to every ToolArtifact, then handles each artifact in turn by picking a version,
 * resolving its install directory, asking for confirmation unless --force is set, and deleting the
 * directory recursively. For the emulator, a successful delete also removes the matching AVD files
 * under the user's home. A missing install, a failed version choice or a declined prompt for one
 * artifact prints a message and moves on, so the remaining artifacts are still processed.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import java.nio.file.Files
import java.nio.file.Paths

class ToolsUninstallCommand : CliktCommand(name = "uninstall", help = "Uninstall a Spatial SDK tool") {
    val artifact by option("--artifact", help = "Tool to uninstall (${supportedArtifactsHelp(false)})")
    val location by option("--location", help = "Target SDK installation path").path()
    val version by option("--version", help = "Specific version to uninstall")
    /**
     * When set, the confirmation prompt is skipped and each found directory is deleted directly.
     */
    val force by option("--force", help = "Force uninstall without confirmation").flag()

    override fun run() {
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val promptFunc: (String, String?) -> String? = { text, default ->
            PromptUtils.promptText(text, default)
        }

        val targetLocation = ToolsInteractiveFlow.promptLocation(location)
        val currentArtifactStr = ToolsInteractiveFlow.promptArtifact(artifact, true, promptFunc)

        val artifactsToUninstall = if (currentArtifactStr == "all") {
            ToolArtifact.values().toList()
        } else {
            try {
                // valueOf needs the exact constant name, so any other spelling lands in the catch
                // and ends the command.
                listOf(ToolArtifact.valueOf(currentArtifactStr))
            } catch (e: IllegalArgumentException) {
                echoSafe("Error: invalid value for --artifact: invalid choice: $currentArtifactStr. (choose from ${supportedArtifactsHelp(true)})")
                return
            }
        }

        // The same --version value is passed to promptVersion for every artifact, including each
        // one selected by "all".
        artifactsToUninstall.forEach { currentArtifact ->
            val installedVersions = ToolsInteractiveFlow.getInstalledVersions(targetLocation, currentArtifact).toList()

            if (installedVersions.isEmpty()) {
                echoSafe("Error: No installed versions of ${toolName(currentArtifact)} found in $targetLocation")
                // return@forEach skips only this artifact; the loop continues with the next.
                return@forEach
            }

            val currentVersion = try {
                ToolsInteractiveFlow.promptVersion(version, installedVersions, promptFunc)
            } catch (e: Exception) {
                echoSafe("Error: ${e.message}")
                return@forEach
            }

            echoSafe("Uninstalling ${toolName(currentArtifact)} version $currentVersion from $targetLocation")

            val parts = currentVersion.split(".")
            // Keeps the first two dot-separated parts, "1.2.3" giving "1.2"; the result also names
            // the emulator's AVD below.
            val minorVersion = if (parts.size >= 2) "${parts[0]}.${parts[1]}" else currentVersion

            // Prefer the major.minor install directory, fall back to the full version.
            var targetDir = InstallLayoutResolver.resolveToolDir(targetLocation, minorVersion, toolName(currentArtifact), platformForResolver(currentArtifact))
            if (!Files.exists(targetDir)) {
                val literalDir = InstallLayoutResolver.resolveToolDir(targetLocation, currentVersion, toolName(currentArtifact), platformForResolver(currentArtifact))
                if (Files.exists(literalDir)) {
                    targetDir = literalDir
                }
            }

            // When neither directory exists, targetDir is still the major.minor path, and the
            // not-installed message below names it.
            val file = targetDir.toFile()
            if (file.exists()) {
                if (!force) {
                    val confirm = PromptUtils.promptText("Are you sure you want to uninstall ${toolName(currentArtifact)} $currentVersion from $targetDir? [y/N]", "N")
                    // Only y or Y confirms; a null answer or the default N skips this artifact.
                    if (confirm?.lowercase() != "y") {
                        echoSafe("Uninstallation aborted.")
                        return@forEach
                    }
                }

                // deleteRecursively returns false if any part could not be removed, in which case
                // some files may already be gone.
                if (file.deleteRecursively()) {
                    echoSafe("Successfully uninstalled ${toolName(currentArtifact)} from $targetDir")
                    
                    // Remove the emulator's AVD definition kept under the user's home directory.
                    if (currentArtifact == ToolArtifact.emulator) {
                        // For minorVersion "1.2" the name is Pico_Emulator_1_2, giving
                        // ~/.pico/avd/Pico_Emulator_1_2.ini and the Pico_Emulator_1_2.avd folder.
                        val safeVersion = minorVersion.replace(".", "_")
                        val avdName = "Pico_Emulator_$safeVersion"
                        val userHome = System.getProperty("user.home")
                        val avdIniPath = Paths.get(userHome).resolve(".pico").resolve("avd").resolve("$avdName.ini")
                        val avdDirPath = Paths.get(userHome).resolve(".pico").resolve("avd").resolve("$avdName.avd")
                        
                        // Errors here only warn; the uninstall has already been reported as
                        // successful.
                        try {
                            Files.deleteIfExists(avdIniPath)
                            if (Files.exists(avdDirPath)) {
                                avdDirPath.toFile().deleteRecursively()
                            }
                        } catch (e: Exception) {
                            echoSafe("Warning: Failed to clean up associated AVD files: ${e.message}")
                        }
                    }
                } else {
                    echoSafe("Error: Failed to uninstall ${toolName(currentArtifact)} from $targetDir")
                }
            } else {
                echoSafe("${toolName(currentArtifact)} is not installed in $targetDir")
            }
        }
    }
}
