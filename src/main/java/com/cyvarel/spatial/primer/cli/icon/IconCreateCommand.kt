/*
 * Adds a layered launcher icon to one module of a Gradle project. It first checks that `dir` is a
 * project root, then settles the target module, the generation method and the source images in
 * that order, taking options when given and prompting otherwise. Whether the module's manifest
 * already points at an adaptive icon XML changes both the default method and what the image step
 * asks for. Any resolver that returns null ends `run` after a message. The chosen handler works
 * inside a temporary directory that `run` deletes in its `finally`, and it hands the results to
 * `IconResourceWriter`.
 */
package com.cyvarel.spatial.primer.cli.icon

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.mordant.terminal.Terminal
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.io.File
import java.nio.file.Files

class IconCreateCommand : CliktCommand(
    help = "Create a spatial icon from source image(s)",
    name = "create"
) {
    /**
     * Only "split" is accepted, so this is always "split" and is used only in the summary message.
     */
    val type by option("--type", help = "Type of icon to create")
        .choice("split")
        .default("split")

    /**
     * Left null when not passed, which makes `resolveMethod` prompt.
     */
    val method by option("--method", help = "Method to generate the icon")
        .choice("ai", "local", "adaptive")

    /**
     * "internal" can only come from this option, because the interactive prompt in
     * `resolveChannel` offers just "cn" and "global".
     */
    val channel by option("--channel", help = "Channel for AI split (internal, cn, global)")
        .choice("internal", "cn", "global")

    /**
     * Clikt checks that each file exists, is not a directory and is readable. Order is kept: for
     * "local" the list index becomes the layer number, so the background comes first.
     */
    val images by option("--image", help = "Path to the source image file(s). Can be specified multiple times for 'local' method (from background to foreground).")
        .file(mustExist = true, canBeDir = false, mustBeReadable = true)
        .multiple()

    /**
     * The default is the relative path ".", so messages print its `absolutePath`. Relative paths
     * typed at prompts are resolved against it.
     */
    val dir by option("--dir", help = "Target project root directory (defaults to current directory)")
        .file(mustExist = true, canBeDir = true)
        .default(File("."))

    /**
     * A Gradle project path such as ":app" or ":libs:core". When given, it is used without the
     * module scan.
     */
    val targetModule by option("--target-module", help = "Target module within the project to generate content into")

    override fun run() {
        val terminal = Terminal()

        val settingsGradle = File(dir, "settings.gradle")
        val settingsGradleKts = File(dir, "settings.gradle.kts")

        // Either settings script is enough to count `dir` as a project root.
        if (!settingsGradle.exists() && !settingsGradleKts.exists()) {
            echo("Error: ${dir.absolutePath} does not appear to be a Gradle project root (missing settings.gradle or settings.gradle.kts)", err = true)
            return
        }

        // 1. Resolve Target Module
        val resolvedModule = resolveTargetModule(terminal) ?: run {
            echo("Operation cancelled: No target module selected.", err = true)
            return
        }

        // Turns a Gradle path into a directory: ":libs:core" becomes "/libs/core" after the
        // replace and "libs/core" after `removePrefix`, resolved under `dir`.
        val moduleDir = File(dir, resolvedModule.replace(":", "/").removePrefix("/"))
        if (!moduleDir.exists() || !moduleDir.isDirectory) {
            echo("Error: Resolved module directory does not exist at ${moduleDir.absolutePath}", err = true)
            return
        }

        // 2. Resolve Method
        val adaptiveIconFile = getAdaptiveIconXml(moduleDir)
        val hasAdaptiveIcon = adaptiveIconFile != null

        val resolvedMethod = resolveMethod(terminal, hasAdaptiveIcon) ?: run {
            echo("Operation cancelled: No method selected.", err = true)
            return
        }

        // 3. Resolve Images based on Method
        val resolvedImages = resolveImages(terminal, resolvedMethod, hasAdaptiveIcon, adaptiveIconFile) ?: return

        echo("Creating $type icon using $resolvedMethod method")
        if (resolvedImages.isNotEmpty()) {
            echo("Source image(s)/XML:")
            resolvedImages.forEach { echo("  - ${it.absolutePath}") }
        }
        echo("Target project: ${dir.absolutePath}")
        echo("Target module: $resolvedModule (${moduleDir.absolutePath})")

        // The `finally` below removes this directory recursively once the handler finishes,
        // whether or not it succeeded.
        val tempDir = Files.createTempDirectory("spatial_icon_").toFile().apply {
            deleteOnExit()
        }

        try {
            when (resolvedMethod) {
                "ai" -> {
                    // `resolveImages` allows exactly one image for "ai", whether it comes from
                    // `--image` or from the prompt.
                    val imageFile = resolvedImages.first()
                    handleAiMethod(tempDir, moduleDir, imageFile)
                }
                "local" -> {
                    handleLocalMethod(tempDir, moduleDir, resolvedImages)
                }
                "adaptive" -> {
                    // The list is empty only when no `--image` was given and the manifest icon was
                    // found. In that case `adaptiveIconFile` is non-null. An explicit `--image`
                    // takes priority and is read as the XML.
                    val xmlFile = if (resolvedImages.isNotEmpty()) resolvedImages.first() else adaptiveIconFile!!
                    handleAdaptiveMethod(tempDir, moduleDir, xmlFile)
                }
            }
        } catch (e: Exception) {
            // Handler failures, including the throw in `handleAdaptiveMethod`, are reported here
            // and `run` returns normally.
            echo("Error creating icon: ${e.message}", err = true)
            e.printStackTrace()
        } finally {
            tempDir.deleteRecursively()
        }
    }

    /**
     * Scans `dir` to depth 3 for directories holding a build script, skipping directories named
     * "build", "gradle" or starting with ".". It also excludes the root itself. For example,
     * `dir/app/build.gradle.kts` yields ":app" and `dir/libs/core/build.gradle` yields
     * ":libs:core". With one match it selects it without asking; with several it prompts.
     */
    private fun resolveTargetModule(terminal: Terminal): String? {
        if (targetModule != null) return targetModule

        val modules = mutableListOf<String>()
        dir.walkTopDown().maxDepth(3).forEach { file ->
            if (file.isDirectory && !file.name.startsWith(".") && file.name != "build" && file.name != "gradle") {
                if (File(file, "build.gradle").exists() || File(file, "build.gradle.kts").exists()) {
                    if (file != dir) {
                        val relPath = file.relativeTo(dir).path
                        modules.add((":" + relPath).replace("/", ":"))
                    }
                }
            }
        }

        if (modules.isEmpty()) {
            echo("No Android/Gradle modules found in ${dir.absolutePath}")
            return null
        }
        
        if (modules.size == 1) {
            val module = modules.first()
            echo("Auto-selected the only available module: $module")
            return module
        }

        // A null result from the prompt makes `run` print a cancel message.
        return PromptUtils.promptListSelection("Please select a target module", modules)
    }

    private fun getAdaptiveIconXml(moduleDir: File): File? {
        val manifestFile = File(moduleDir, "src/main/AndroidManifest.xml")
        if (!manifestFile.exists()) return null

        val content = manifestFile.readText()
        // Find <application ... android:icon="@mipmap/..." ...>
        val appStartRegex = """<application([^>]*)>""".toRegex()
        val appMatch = appStartRegex.find(content) ?: return null
        val appAttrs = appMatch.groupValues[1]

        val iconRegex = """android:icon="@mipmap/([^"]+)"""".toRegex()
        val iconMatch = iconRegex.find(appAttrs)
        if (iconMatch != null) {
            val mipmapName = iconMatch.groupValues[1]

            val anyDpiDir = File(moduleDir, "src/main/res/mipmap-anydpi")
            val anyDpiV26Dir = File(moduleDir, "src/main/res/mipmap-anydpi-v26")

            val xmlFileAnyDpi = File(anyDpiDir, "$mipmapName.xml")
            if (xmlFileAnyDpi.exists()) {
                return xmlFileAnyDpi
            }
            
            val xmlFileAnyDpiV26 = File(anyDpiV26Dir, "$mipmapName.xml")
            if (xmlFileAnyDpiV26.exists()) {
                return xmlFileAnyDpiV26
            }
        }
        return null
    }

    private fun resolveMethod(terminal: Terminal, hasAdaptiveIcon: Boolean): String? {
        if (method != null) return method

        val options = listOf("ai", "local", "adaptive")
        // With an adaptive icon detected, "adaptive" is offered as the default, since it needs no
        // further input.
        val defaultMethod = if (hasAdaptiveIcon) "adaptive" else "ai"
        
        return PromptUtils.promptListSelection("Please select a generation method", options, defaultMethod)
    }

    /**
     * Explicit `--image` files win for every method, and "ai" rejects more than one. Otherwise it
     * prompts according to the method. It returns null to cancel, or an empty list for "adaptive"
     * when the manifest icon was found.
     */
    private fun resolveImages(terminal: Terminal, resolvedMethod: String, hasAdaptiveIcon: Boolean, adaptiveIconFile: File?): List<File>? {
        if (images.isNotEmpty()) {
            if (resolvedMethod == "ai" && images.size > 1) {
                echo("Error: The 'ai' method only supports a single '--image'.", err = true)
                return null
            }
            return images
        }

        val resolved = mutableListOf<File>()

        when (resolvedMethod) {
            "ai" -> {
                terminal.println("The 'ai' method requires a single source image.")
                val path = promptForExistingFile("Enter the path to the source image", dir) ?: return null
                resolved.add(path)
            }
            "local" -> {
                terminal.println("The 'local' method requires at least one source image layer.")
                terminal.println("You can provide multiple layers (e.g. background first, then foregrounds).")
                
                // `index` only advances after a valid file, so a bad path re-asks for the same
                // layer. A blank answer at layer 0 aborts; later it ends the list.
                var index = 0
                while (true) {
                    val prompt = if (index == 0) "Enter the path to layer $index (Background)" else "Enter the path to layer $index (Leave empty to finish)"
                    val path = PromptUtils.promptPath(prompt, null, dir)
                    
                    if (path.isNullOrBlank()) {
                        if (index == 0) {
                            echo("Error: At least one image layer is required for the 'local' method.", err = true)
                            return null
                        }
                        break
                    }
                    
                    val targetFile = resolveFileRelative(path.trim())
                    if (targetFile.exists() && targetFile.isFile) {
                        resolved.add(targetFile)
                        index++
                    } else {
                        terminal.println("File does not exist or is not a file: ${targetFile.absolutePath}")
                    }
                }
            }
            "adaptive" -> {
                if (!hasAdaptiveIcon) {
                    terminal.println("Target module does not have an adaptive icon configured in AndroidManifest.xml.")
                    val path = promptForExistingFile("Enter the path to an adaptive icon XML file", dir) ?: return null
                    resolved.add(path)
                }
            }
        }

        return resolved
    }

    /**
     * Keeps asking until the path names an existing regular file. A blank answer cancels and
     * returns null.
     */
    private fun promptForExistingFile(promptMessage: String, baseDir: File): File? {
        while (true) {
            val path = PromptUtils.promptPath(promptMessage, null, baseDir)
            if (path.isNullOrBlank()) {
                echo("Operation cancelled: No file path provided.", err = true)
                return null
            }
            val targetFile = resolveFileRelative(path.trim())
            if (targetFile.exists() && targetFile.isFile) {
                return targetFile
            }
            echo("File does not exist or is not a file: ${targetFile.absolutePath}")
        }
    }

    /**
     * Relative paths are taken from `dir` rather than the process working directory and are
     * normalized. Absolute paths are returned unchanged.
     */
    private fun resolveFileRelative(pathStr: String): File {
        val targetFile = File(pathStr)
        if (targetFile.isAbsolute) {
            return targetFile
        }
        return File(dir, pathStr).absoluteFile.normalize()
    }

    private fun resolveChannel(terminal: Terminal): String {
        if (channel != null) return channel!!
        // The default selection is "cn". The `terminal` parameter is not used for the prompt.
        val options = mutableListOf("cn", "global")
        return PromptUtils.promptListSelection("Please select a channel for AI split", options, "cn")
    }

    /**
     * Starts a remote split task, polls it until results arrive, downloads the layer and SDF files
     * into `tempDir`, then writes them. The original image goes in the writer's last slot, where
     * "local" passes its merged fallback.
     */
    private fun handleAiMethod(tempDir: File, moduleDir: File, imageFile: File) {
        val resolvedChannel = resolveChannel(Terminal())
        echo("Starting AI split task...")
        val taskId = AiSplitClient.startGenerateTask(imageFile, resolvedChannel)
        echo("Task started with ID: $taskId. Polling for results...")
        
        val resultData = AiSplitClient.pollForResults(taskId, resolvedChannel)
        echo("Task complete. Downloading assets...")
        
        val assets = AiSplitDownloader.downloadAssets(resultData, tempDir)
        echo("Assets downloaded. Writing to project...")
        
        IconResourceWriter.writeResources(moduleDir, assets.layers, assets.sdfs, imageFile)
        echo("Successfully wrote resources to ${moduleDir.absolutePath}")
    }

    /**
     * Copies each source to `layers/layer_N.png` and generates `sdfs/sdf_N.png` from the original
     * image, with N following input order. The two lists therefore stay index-aligned for the
     * writer.
     */
    private fun handleLocalMethod(tempDir: File, moduleDir: File, imageFiles: List<File>) {
        echo("Generating local SDFs for ${imageFiles.size} layers...")
        
        val layersTempDir = File(tempDir, "layers").apply { mkdirs() }
        val sdfTempDir = File(tempDir, "sdfs").apply { mkdirs() }

        val layers = mutableListOf<File>()
        val sdfs = mutableListOf<File>()

        for ((index, imageFile) in imageFiles.withIndex()) {
            val layerTarget = File(layersTempDir, "layer_$index.png")
            imageFile.copyTo(layerTarget, overwrite = true)
            layers.add(layerTarget)

            val sdfTarget = File(sdfTempDir, "sdf_$index.png")
            LocalSdfGenerator.generateSdf(imageFile, sdfTarget)
            sdfs.add(sdfTarget)
            
            echo("Processed layer $index: ${imageFile.name}")
        }

        // A merge failure is only a warning. Resources are still written, with a null fallback
        // icon if no merged file was produced.
        val launcherTempFile = File(tempDir, "ic_spatial_launcher.png")
        try {
            IconMerger.mergeLayers(layers, launcherTempFile)
        } catch (e: Exception) {
            echo("Warning: Failed to merge layers for fallback icon: ${e.message}", err = true)
        }

        IconResourceWriter.writeResources(moduleDir, layers, sdfs, if (launcherTempFile.exists()) launcherTempFile else null)
        echo("Successfully generated and wrote local resources to ${moduleDir.absolutePath}")
    }

    /**
     * Allows one of the two drawable references to be missing. It throws only when both are null,
     * and `run` reports that error.
     */
    private fun handleAdaptiveMethod(tempDir: File, moduleDir: File, xmlFile: File) {
        echo("Extracting adaptive icon from ${xmlFile.absolutePath}...")
        val refs = AdaptiveIconExtractor.extractFromXml(xmlFile)

        if (refs.backgroundPath == null && refs.foregroundPath == null) {
            throw Exception("Could not find <background> or <foreground> tags with android:drawable in ${xmlFile.name}")
        }

        echo("Successfully extracted references: bg=${refs.backgroundPath}, fg=${refs.foregroundPath}")
        IconResourceWriter.writeAdaptiveResources(moduleDir, refs.backgroundPath, refs.foregroundPath)
        echo("Successfully wrote 3D spatial resources to ${moduleDir.absolutePath}")
    }
}
