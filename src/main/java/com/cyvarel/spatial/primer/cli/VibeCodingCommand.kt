/*
 * Copies bundled AI coding materials from the classpath into a chosen directory. run gets the
 * directory, SDK type and asset list from options or interactive prompts. It then calls
 * extractResources once or twice for the SDK type and once per asset. extractResources finds a
 * classpath folder, opening a zip file system when the folder is inside a jar, and walks it. It
 * hands each path to copyPath, which maps the path to a target (optionally flattened or renamed)
 * and copies it with replacement. getAvailableAssets lists asset folders the same way to feed the
 * prompt.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.path
import com.github.ajalt.mordant.rendering.TextColors
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.Banner
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.io.IOException
import java.net.URISyntaxException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class VibeCodingCommand : CliktCommand(
    name = "vibecoding",
    help = "Copy AI-assisted coding materials to target directory"
) {
    private val dirParam by option("--dir", help = "Target directory to copy resources to").path()

    /**
     * Choices are keyed by enum constant name and matched ignoring case, so "--sdk-type SPATIAL"
     * yields SdkType.spatial.
     */
    private val sdkTypeParam by option("--sdk-type", help = "Target SDK type (spatial or primer)")
        .choice(SdkType.values().associateBy { it.name }, ignoreCase = true)

    private val copyAssetsParam by option("--copyassets", help = "Comma-separated list of scene assets to copy to the target directory (e.g. basketball,maple,example)")

    override fun run() {
        // This class does not implement JsonOutput, so in JSON mode run only prints the
        // unsupported message and copies nothing.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }

        // Get target directory
        val dirStr = dirParam?.toString() ?: PromptUtils.promptPath("Enter target directory")
        // Null or blank input from the prompt ends the command before anything is written.
        if (dirStr.isNullOrBlank()) {
            println(TextColors.red("Error: Target directory cannot be empty"))
            return
        }

        // Expand ~ to user home
        val expandedDirStr = when {
            // Only a leading "~/" or a bare "~" is expanded: "~/work" becomes the user.home value
            // followed by "/work", while "~other" is left as typed.
            dirStr.startsWith("~/") -> System.getProperty("user.home") + dirStr.substring(1)
            dirStr == "~" -> System.getProperty("user.home")
            else -> dirStr
        }
        val dir = Path.of(expandedDirStr)

        // Get SDK type
        val sdkTypeOptions = SdkType.values().map { it.name }
        val sdkTypeStr = PromptUtils.promptListSelection(
            "Select Target SDK Type",
            sdkTypeOptions,
            "primer",
            sdkTypeParam?.name
        )
        // valueOf needs the selected string to match a constant name exactly, case included.
        val sdkType = SdkType.valueOf(sdkTypeStr)

        // Get assets to copy
        val availableAssets = getAvailableAssets()
        // A given option skips the prompt even if it yields no names: " basketball, ,maple" gives
        // [basketball, maple], and an empty string gives an empty list, so no assets are copied;
        // availableAssets is scanned either way but used only by the prompt.
        val copyAssets = copyAssetsParam?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: PromptUtils.promptMultipleListSelection(
                "Select scene assets to copy",
                availableAssets,
                emptyList()
            )

        val terminal = currentContext.terminal
        terminal.println("Copying vibecoding resources to ${dir.toAbsolutePath()} for SDK type: $sdkType...")

        // Create target directory if it doesn't exist
        Files.createDirectories(dir)

        try {
            when (sdkType) {
                SdkType.spatial -> {
                    // Copy SpatialSDK only
                    extractResources("aimaterials/spatialsdk", dir, flatten = false)
                }
                SdkType.primer -> {
                    // Copy PrimerSDK and SpatialSDK
                    extractResources("aimaterials/spatialsdk", dir, renameAgents = true, flatten = false)
                    extractResources("aimaterials/primer", dir, flatten = false)
                }
            }

            // Copy assets if requested
            if (copyAssets.isNotEmpty()) {
                val targetAssetsDir = dir.resolve("assets")
                Files.createDirectories(targetAssetsDir)
                // Each asset has its own try, so a missing or failing asset only prints a warning
                // and the rest are still copied; failures before this loop go to the outer catch.
                copyAssets.forEach { assetName ->
                    try {
                        terminal.println("Copying assets for: $assetName")
                        // Flattening places every file of the asset directly in assets by file
                        // name, so files sharing a name in different subfolders replace one
                        // another.
                        extractResources("aimaterials/assets/$assetName", targetAssetsDir, flatten = true)
                    } catch (e: Exception) {
                        terminal.println(TextColors.yellow("Warning: Could not copy assets for '$assetName': ${e.message}"))
                    }
                }
            }

            terminal.println(TextColors.green("Successfully copied materials to ${dir.toAbsolutePath()}"))

        } catch (e: Exception) {
            terminal.println(TextColors.red("Failed to copy materials: ${e.message}"))
            e.printStackTrace()
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    private fun extractResources(resourcePath: String, targetDir: Path, renameAgents: Boolean = false, flatten: Boolean = false) {
        // A missing folder throws IllegalStateException, which the catch blocks in run report.
        val resource = this::class.java.classLoader.getResource(resourcePath)
            ?: throw IllegalStateException("Resource path not found: $resourcePath")

        val uri = resource.toURI()

        // Inside a jar the folder can only be walked through a zip file system; use closes it
        // before returning, so a later call can open a new one for the same jar.
        if (uri.scheme == "jar") {
            FileSystems.newFileSystem(uri, emptyMap<String, Any>()).use { fs ->
                val rootPath = fs.getPath(resourcePath)
                // walk yields the root itself first, then every descendant, each directory before
                // its contents.
                Files.walk(rootPath).use { it.forEach { path ->
                    copyPath(path, rootPath, targetDir, renameAgents, flatten)
                } }
            }
        } else {
            val rootPath = Path.of(uri)
            Files.walk(rootPath).use { it.forEach { path ->
                copyPath(path, rootPath, targetDir, renameAgents, flatten)
            } }
        }
    }

    @Throws(IOException::class, URISyntaxException::class)
    private fun getAvailableAssets(): List<String> {
        val assetsPath = "aimaterials/assets"
        // A missing assets folder yields an empty list rather than an error, so the prompt is
        // offered no names.
        val resource = this::class.java.classLoader.getResource(assetsPath) ?: return emptyList()
        val uri = resource.toURI()

        val assets = mutableListOf<String>()
        if (uri.scheme == "jar") {
            FileSystems.newFileSystem(uri, emptyMap<String, Any>()).use { fs ->
                val assetsRoot = fs.getPath(assetsPath)
                Files.list(assetsRoot).use { s -> s.forEach {
                    // Only immediate subdirectories count as assets; loose files in the assets
                    // folder are skipped.
                    if (Files.isDirectory(it)) {
                        assets.add(it.fileName.toString())
                    }
                } }
            }
        } else {
            val assetsRoot = Path.of(uri)
            if (Files.exists(assetsRoot)) {
                Files.list(assetsRoot).use { s -> s.forEach {
                    if (Files.isDirectory(it)) {
                        assets.add(it.fileName.toString())
                    }
                } }
            }
        }
        return assets
    }

    private fun copyPath(sourcePath: Path, rootResourcePath: Path, targetDir: Path, renameAgents: Boolean, flatten: Boolean = false) {
        // Both paths come from the same walk and so the same file system, which relativize
        // requires; the root itself gives an empty string and is skipped.
        val relativePath = rootResourcePath.relativize(sourcePath).toString()
        if (relativePath.isEmpty()) return

        // Directories keep their relative path even when flattening: for asset root basketball,
        // folder models still becomes assets/models, while models/ball.glb lands at
        // assets/ball.glb.
        var targetPath = if (flatten && !Files.isDirectory(sourcePath)) {
            targetDir.resolve(sourcePath.fileName.toString())
        } else {
            targetDir.resolve(relativePath)
        }

        if (renameAgents && !Files.isDirectory(sourcePath)) {
            val fileName = sourcePath.fileName.toString()
            if (fileName == "AGENTS.md") {
                // The name comes from the walk root's last segment, so under
                // aimaterials/spatialsdk, AGENTS.md becomes spatialsdk.md in the same target
                // folder.
                val newName = "${rootResourcePath.fileName}.md"
                targetPath = targetPath.resolveSibling(newName)
            } else if (fileName == "llms.txt") {
                val newName = "${rootResourcePath.fileName}.txt"
                targetPath = targetPath.resolveSibling(newName)
            }
        }

        if (Files.isDirectory(sourcePath)) {
            Files.createDirectories(targetPath)
        } else {
            // Creating the parent here lets the copy succeed without relying on the walk having
            // created that folder first.
            Files.createDirectories(targetPath.parent)
            Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
