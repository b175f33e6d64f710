/*
 * Launches an installed editor build: run gets the SDK location and installed versions from
 * ToolsInteractiveFlow, picks a version, maps it to an install directory via
 * InstallLayoutResolver, then has findEditorExecutable search that directory and starts what it
 * finds as a separate process. Each step that finds nothing prints an error and ends run, so later
 * steps can rely on the earlier results existing.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import java.nio.file.Files
import java.nio.file.Path

class ToolsStartEditorCommand : CliktCommand(name = "editor", help = "Start the PICO Spatial Editor") {
    val location by option("--location", help = "Target SDK installation path").path()
    val version by option("--version", help = "Specific version to start")

    /**
     * Walks targetDir down to three levels below it, in the stream's visiting order, and returns
     * the first path whose file name matches one of the two names case-insensitively, or null when
     * none does; targetDir must exist, since Files.walk throws otherwise, which run checks first.
     */
    internal fun findEditorExecutable(targetDir: Path, isWindows: Boolean): Path? {
        val editorNamePatterns = if (isWindows) {
            listOf("SpatialEditor.exe", "Spatial Editor.exe")
        } else {
            listOf("SpatialEditor.app", "Spatial Editor.app")
        }

        // Windows ships a plain executable, macOS an .app bundle directory; skip archive metadata folders.
        Files.walk(targetDir, 3).use { stream ->
            return stream.filter { path ->
                val fileName = path.fileName.toString()
                // The test runs on the whole absolute path, so a match anywhere beneath a __MACOSX
                // folder, or a targetDir that itself lies under one, is rejected.
                val isMacOsxDir = path.toAbsolutePath().toString().contains("__MACOSX")
                if (isMacOsxDir) return@filter false
                if (isWindows) {
                    !Files.isDirectory(path) && editorNamePatterns.any { fileName.equals(it, ignoreCase = true) }
                } else {
                    Files.isDirectory(path) && editorNamePatterns.any { fileName.equals(it, ignoreCase = true) }
                }
            }.findFirst().orElse(null)
        }
    }

    override fun run() {
        // In JSON mode the command prints the unsupported-output message and exits before any
        // prompt, unless it is a JsonOutput.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val promptFunc: (String, String?) -> String? = { text, default ->
            PromptUtils.promptText(text, default)
        }

        val targetLocation = ToolsInteractiveFlow.promptLocation(location)
        val currentArtifact = ToolArtifact.editor
        val installedVersions = ToolsInteractiveFlow.getInstalledVersions(targetLocation, currentArtifact).toList()

        if (installedVersions.isEmpty()) {
            echoSafe("Error: No installed versions of $currentArtifact found in $targetLocation")
            return
        }

        // Any exception from version selection, whether the version was given or prompted, is
        // printed by its message and ends the command.
        val currentVersion = try {
            ToolsInteractiveFlow.promptVersion(version, installedVersions, promptFunc)
        } catch (e: Exception) {
            echoSafe("Error: ${e.message}")
            return
        }

        echoSafe("Starting $currentArtifact version $currentVersion from $targetLocation")

        val parts = currentVersion.split(".")
        // Keeps only the first two dot-separated parts: "1.2.3" gives "1.2", while "5" stays "5".
        val minorVersionForResolve = if (parts.size >= 2) "${parts[0]}.${parts[1]}" else currentVersion

        // Prefer the major.minor install directory, fall back to the full version.
        var targetDir = InstallLayoutResolver.resolveToolDir(targetLocation, minorVersionForResolve, toolName(currentArtifact), platformForResolver(currentArtifact))
        // If neither directory exists, targetDir stays the major.minor path, which is what the
        // error below reports.
        if (!Files.exists(targetDir)) {
            val literalDir = InstallLayoutResolver.resolveToolDir(targetLocation, currentVersion, toolName(currentArtifact), platformForResolver(currentArtifact))
            if (Files.exists(literalDir)) {
                targetDir = literalDir
            }
        }

        if (!Files.exists(targetDir)) {
            echoSafe("Error: Editor path not found: $targetDir")
            return
        }

        val isWindows = System.getProperty("os.name").lowercase().contains("win")
        val editorPath = findEditorExecutable(targetDir, isWindows)

        if (editorPath == null || !Files.exists(editorPath)) {
            echoSafe("Error: Editor executable not found in $targetDir or its subdirectories")
            return
        }

        echoSafe("Launching editor...")
        try {
            val builder = if (isWindows) {
                ProcessBuilder(editorPath.toAbsolutePath().toString())
            } else {
                // Every non-Windows system takes this branch, which hands the bundle path to the
                // open command with -a.
                ProcessBuilder("open", "-a", editorPath.toAbsolutePath().toString())
            }
            builder.directory(editorPath.parent.toFile())
            builder.redirectOutput(ProcessBuilder.Redirect.INHERIT)
            builder.redirectError(ProcessBuilder.Redirect.INHERIT)
            // start does not wait for the process, so the command returns right after the editor
            // is spawned; a failure to spawn lands in the catch below.
            builder.start()
            echoSafe("Editor process started.")
        } catch (e: Exception) {
            echoSafe("Error launching editor: ${e.message}")
        }
    }
}
