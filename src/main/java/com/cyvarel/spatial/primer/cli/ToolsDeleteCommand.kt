/*
 * Deletes one emulator instance, chosen interactively, from ~/.pico/avd, where an instance is a
 * NAME.ini file plus a NAME.avd folder. The command lists names from the .ini files, lets the user
 * pick one, asks for confirmation, then removes both entries and reports the outcome. It stops
 * early with a message if the folder is missing or holds no .ini files, or if the user declines.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.nio.file.Files
import java.nio.file.Paths

class ToolsDeleteCommand : CliktCommand(name = "delete", help = "Delete a specific emulator instance (AVD)") {

    /**
     * Adapts PromptUtils.promptText to the prompt function signature that promptListSelection
     * accepts.
     */
    private val promptFunc: (String, String?) -> String? = { text, default ->
        PromptUtils.promptText(text, default)
    }

    override fun run() {
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val home = System.getProperty("user.home")
        // Use ~/.pico/avd for AVD configurations
        val baseAvdHome = Paths.get(home!!).resolve(".pico").resolve("avd")

        if (!Files.exists(baseAvdHome) || !Files.isDirectory(baseAvdHome)) {
            echoSafe("No emulator instances found.")
            return
        }

        // Only .ini entries count as instances, so pixel.ini yields pixel; a .avd folder without a
        // matching .ini is not listed.
        val avds = Files.list(baseAvdHome).use { stream -> stream
            .filter { it.fileName.toString().endsWith(".ini") }
            .map { it.fileName.toString().removeSuffix(".ini") }
            .toList() }

        if (avds.isEmpty()) {
            echoSafe("No emulator instances found.")
            return
        }

        // Files.list order is unspecified, so the default is whichever instance the listing
        // returned first.
        val selectedAvd = PromptUtils.promptListSelection(
            text = "Select emulator instance to delete",
            options = avds,
            default = avds.first(),
            predefined = null,
            promptFunc = promptFunc
        )

        val confirm = PromptUtils.promptText("Are you sure you want to delete the emulator instance $selectedAvd? [y/N]", "N")
        // Lowercasing accepts y or Y; any other answer, including null, aborts.
        if (confirm?.lowercase() != "y") {
            echoSafe("Deletion aborted.")
            return
        }

        // Delete the .ini file and the .avd folder of the selected instance
        val iniFile = baseAvdHome.resolve("$selectedAvd.ini")
        val avdDir = baseAvdHome.resolve("$selectedAvd.avd")

        // success reflects the last deletion attempted: if the .avd folder exists, its
        // deleteRecursively result overrides the .ini result, and if neither exists the failure
        // message is shown.
        var success = false
        try {
            if (Files.exists(iniFile)) {
                Files.delete(iniFile)
                success = true
            }
            if (Files.exists(avdDir)) {
                success = avdDir.toFile().deleteRecursively()
            }

            if (success) {
                echoSafe("Successfully deleted emulator instance $selectedAvd")
            } else {
                echoSafe("Error: Failed to delete emulator instance $selectedAvd")
            }
        } catch (e: Exception) {
            // I/O errors from Files.delete are reported here rather than propagated.
            echoSafe("Error: Failed to delete emulator instance $selectedAvd: ${e.message}")
        }
    }
}
