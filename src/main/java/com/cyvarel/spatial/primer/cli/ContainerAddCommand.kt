/*
 * Adds a UI container (a default or regular window container, or a default or regular stage) to an
 * existing Android project. It first settles the type, name, window style and size, taking each
 * from options, prompts or defaults. It then finds the application module, its package and its
 * source folder, and edits text files in place with string searches and regular expressions. run
 * works in a fixed order: it changes the manifest and activity first, so that a setContent body
 * taken from the launcher activity can go into the generated composable file. It then writes that
 * composable, updates Main.kt's mainApp declaration, and finally registers mainApp in the
 * Application class. The helpers record every path they touch in shared created and modified
 * lists, which printSummary prints at the end. The top-level replaceBlock swaps a brace-delimited
 * block whose header a regex matches.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.Banner
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlin.io.path.extension
import kotlin.streams.asSequence

/**
 * Clikt command named "add". All of its options are read lazily through delegates when run
 * executes. The private helpers take paths and lists as arguments and keep no state between calls.
 */
class ContainerAddCommand : CliktCommand(help = "Add a UI container to an existing project", name = "add") {
    /**
     * Only a directory is accepted here, and the default is the working directory. Every later
     * lookup (app module, editor scene, version catalog) starts from this path, and the
     * bundle-name scan never climbs above it.
     */
    private val dir by option("--dir", help = "Project directory (must be an existing project)").path(canBeFile = false, canBeDir = true).default(Path.of("."))
    private val nameOption by option("--name", help = "Container name (e.g. MyWindow)")
    /**
     * Passing --type also makes the run non-interactive for the name, style and size, which fall
     * back to their defaults instead of prompting. Any spelling is accepted here, because the
     * mapping in run guesses the nearest type.
     */
    private val typeOption by option("--type", help = "Optional container interaction mode type (e.g. DefaultWindowContainer, WindowContainer, DefaultStage, Stage) to bypass interactive prompts")
    /**
     * When set, a name or type collision keeps both the declaration update and the UI file update
     * on, without asking.
     */
    private val forceOption by option("--force", help = "Force overwrite existing container without prompting").flag()
    /**
     * Any value other than "2" or "volumetric" (in any case) ends up as planar style "1". Stage
     * types ignore it.
     */
    private val styleOption by option("--style", help = "Window style: 1 for Planar, 2 for Volumetric. Only applicable for WindowContainer/DefaultWindowContainer.")
    /**
     * The text is split on 'x' or 'X' and trimmed. Only the number of parts is checked here; units
     * are stripped later when the manifest or DSL value is built.
     */
    private val sizeOption by option("--size", help = "Default window size in the format widthxheightxdepth (e.g., 1000.dpx1000.dpx1000.dp or 1280dp x 720dp). Only applicable for WindowContainer/DefaultWindowContainer.")

    override fun run() {
        // JSON output is not supported, so the command returns before printing the banner or
        // touching any file.
        if (GlobalContext.isJsonMode) {
            echo(unsupportedJsonOutput())
            return
        }

        // These three lists collect path strings and notes from every helper called below.
        // filesModified can hold the same manifest path more than once; printSummary removes the
        // repeats.
        val filesCreated = mutableListOf<String>()
        val filesModified = mutableListOf<String>()
        val actionsRequired = mutableListOf<String>()

        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }
        println("Adding Container / Stage...")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")

        // The choices offered by the interactive prompt. The default is the first entry.
        val availableTypes = listOf(
            "DefaultWindowContainer",
            "WindowContainer",
            "DefaultStage",
            "Stage"
        )

        // 1. Ask for Container Type
        val containerTypeInput = typeOption ?: PromptUtils.promptListSelection(
            "Select container type",
            availableTypes,
            default = "DefaultWindowContainer"
        ) { t, d -> PromptUtils.promptText(t, d) }

        // Fast fuzzy mapping for typos or human-friendly errors
        val containerType = when (containerTypeInput.lowercase()) {
            "defaultwindowcontainer", "defaultwindow" -> ContainerType.DefaultWindowContainer
            "windowcontainer", "window" -> ContainerType.WindowContainer
            "defaultstage", "stage" -> if (containerTypeInput.equals("DefaultStage", ignoreCase = true)) ContainerType.DefaultStage else ContainerType.Stage
            "customstage" -> ContainerType.Stage
            else -> {
                // Fallback for input that matches none of the exact names: "default" and "stage"
                // are looked for as substrings. For example "my default stage" gives DefaultStage,
                // "default" alone gives DefaultWindowContainer, and "custom" gives
                // WindowContainer. Above this, a plain "stage" becomes Stage, because only the
                // exact word DefaultStage selects the default variant.
                if (containerTypeInput.contains("default", ignoreCase = true)) {
                    if (containerTypeInput.contains("stage", ignoreCase = true)) ContainerType.DefaultStage else ContainerType.DefaultWindowContainer
                } else {
                    if (containerTypeInput.contains("stage", ignoreCase = true)) ContainerType.Stage else ContainerType.WindowContainer
                }
            }
        }

        // 2. Find App Module
        val appModule = findAppModule(dir) ?: throw UsageError("Could not find an Android Application module in ${dir.toAbsolutePath()}")
        // The module is the first build file found whose text applies the Android application
        // plugin; see findAppModule.
        println("Found app module at: $appModule")

        // 3. Find Package and Source Root
        val (packageName, javaSrcDir) = findPackageAndSrcDir(appModule) ?: throw UsageError("Could not determine package name or source directory")

        // Main.kt sits in the package source folder next to the generated composable. It is read
        // for the collision checks and later rewritten by updateOrCreateMainKt.
        val mainFile = javaSrcDir.resolve("Main.kt")

        val defaultName = "MyContainer"
        // Name precedence: --name first; otherwise "MyContainer" when --type was given, so nothing
        // is asked; otherwise a prompt, where a null answer aborts with a usage error.
        val windowName = nameOption ?: if (typeOption != null) {
            defaultName
        } else {
            PromptUtils.promptText("Container name (ID)", default = defaultName) ?: throw UsageError("Name is required")
        }

        // Starts as the planar default so that stage types, which skip the block below, still have
        // a value to pass on. That value is only used in the window-container metadata and DSL.
        var finalWindowSize = "1280dp x 720dp"
        // Style and size only matter for the two window-container types. Stages get style "1" and
        // keep the default size.
        val finalWindowStyle = if (containerType == ContainerType.WindowContainer || containerType == ContainerType.DefaultWindowContainer) {
            val availableStyles = listOf("1", "2")
            val inputStyle = styleOption ?: if (typeOption != null) {
                "1"
            } else {
                PromptUtils.promptListSelection("Window style (1: Planar, 2: Volumetric)", availableStyles, default = "1") { t, d -> PromptUtils.promptText(t, d) }
            }
            // Normalises to the two labels the rest of the code compares against. For example
            // "Volumetric" becomes "2", and "3" or "planar" becomes "1".
            val style = when {
                inputStyle == "2" || inputStyle.lowercase() == "volumetric" -> "2"
                else -> "1"
            }

            // Volumetric windows need a depth, so their hint has three parts. Planar windows get
            // two.
            val sizeHint = if (style == "2") {
                "1000.dp x 1000.dp x 1000.dp"
            } else {
                "1280dp x 720dp"
            }
            // The same precedence as the name: the option first, then the hint when --type made
            // the run non-interactive, then a prompt that also falls back to the hint.
            val inputSize = sizeOption ?: if (typeOption != null) {
                sizeHint
            } else {
                PromptUtils.promptText("Default window size (widthxheight[xdepth])", default = sizeHint) ?: sizeHint
            }
            // Example: "1280dp x 720dp" becomes ["1280dp", "720dp"], and "1000.dpx1000.dpx1000.dp"
            // becomes three "1000.dp" parts. Empty pieces from doubled separators are dropped
            // before counting.
            val sizeParts = inputSize.split(Regex("[xX]")).map { it.trim() }.filter { it.isNotEmpty() }
            val expectedDimensions = if (style == "2") 3 else 2
            // Too few parts replace the input with the hint. Extra parts are accepted here; the
            // parsers later use the first two or three. For example volumetric "800x600" has 2 < 3
            // parts and falls back to the 1000.dp cube.
            if (sizeParts.size < expectedDimensions) {
                println("Warning: Invalid size format '$inputSize'. Expected $expectedDimensions dimensions. Falling back to default: $sizeHint")
                finalWindowSize = sizeHint
            } else {
                finalWindowSize = inputSize
            }
            // The if-block evaluates to the normalised style, while the size is passed out through
            // the var finalWindowSize.
            style
        } else {
            "1"
        }

        // Compute derived names
        val containerComponentName = windowName.split("-", "_", " ").joinToString("") { part ->
            part.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        }
        // The component name above is built by splitting the name on '-', '_' and spaces and
        // uppercasing the first character of each piece. For example "my-window_main" becomes
        // "MyWindowMain", so the activity becomes "MyWindowMainActivity". The rest of each piece
        // is left unchanged.
        val activityClassName = "${containerComponentName}Activity"
        
        // A component named 'Main' would clash with Main.kt, so it gets a suffix.
        val entryComponentName = if (containerComponentName == "Main") "MainComponent" else containerComponentName

        // The composable file is named after the entry component, for example MainComponent.kt
        // when the name was "main".
        val targetKtFile = javaSrcDir.resolve("$entryComponentName.kt")
        
        // Both updates are on by default. Only declining at the collision prompts turns either one
        // off.
        var needsDeclarationUpdate = true
        var needsComponentUpdate = true

        // Collision checks run only when Main.kt or the target composable already exists. A fresh
        // project goes straight to writing.
        if (Files.exists(mainFile) || Files.exists(targetKtFile)) {
            // A missing Main.kt reads as empty text, so every text check on it is false and only
            // the file-existence check can report a name collision.
            val mainContent = if (Files.exists(mainFile)) Files.readString(mainFile) else ""
            
            // A name collision means Main.kt contains exactly id = "name" or id="name", or the
            // composable file for this name already exists.
            val collisionWithName = mainContent.contains("id = \"$windowName\"") || mainContent.contains("id=\"$windowName\"") ||
                                    Files.exists(targetKtFile)
            
            // Both markers are plain substring checks on Main.kt, so any mention of either default
            // type counts, comments included.
            val hasDefaultWindowContainer = mainContent.contains("DefaultWindowContainer")
            val hasDefaultStage = mainContent.contains("DefaultStage")
            // Adding either default type collides with any existing default of either kind.
            // Regular WindowContainer and Stage never collide by type.
            val collisionWithType = (containerType == ContainerType.DefaultWindowContainer || containerType == ContainerType.DefaultStage) &&
                                    (hasDefaultWindowContainer || hasDefaultStage)
            
            val collisionFound = collisionWithName || collisionWithType

            if (collisionFound) {
                // Forcing keeps both flags true, so the declaration and the UI file are both
                // rewritten.
                if (forceOption) {
                    println("Force overwrite enabled. Proceeding to overwrite both declaration and UI.")
                    needsDeclarationUpdate = true
                    needsComponentUpdate = true
                } else {
                    println("Collision detected. A container with the same name or type already exists.")
                    
                    // Only an answer of "y" or "Y" means yes. "yes", an empty answer or a null
                    // result all keep the existing declaration.
                    val overwriteDeclInput = PromptUtils.promptText("Do you want to overwrite the container declaration (`Main.kt` & `AndroidManifest.xml`)? (y/N)", "N")
                    val overwriteDecl = overwriteDeclInput?.lowercase() == "y"
                    needsDeclarationUpdate = overwriteDecl

                    // The UI question is asked only when the composable file exists; otherwise
                    // there is nothing to overwrite.
                    val overwriteUiInput = if (Files.exists(targetKtFile)) {
                        PromptUtils.promptText("Do you want to overwrite the existing container UI composable file? (y/N)", "N")
                    } else {
                        null
                    }
                    val overwriteUi = if (Files.exists(targetKtFile)) {
                        overwriteUiInput?.lowercase() == "y"
                    } else {
                        // With no existing UI file, the composable is always generated, even when
                        // the declaration update was declined.
                        true // UI file doesn't exist, so we should create it
                    }
                    needsComponentUpdate = overwriteUi

                    // Cancelling returns before any file is written and before the summary is
                    // printed.
                    if (!needsDeclarationUpdate && !needsComponentUpdate) {
                        println("Operation cancelled.")
                        return
                    }
                }
            }
        }

        // For DefaultWindowContainer/DefaultStage, we configure the Launcher Activity with spatial meta-data
        // and only create a new Activity if no Launcher Activity is found.
        // For WindowContainer/Stage, we create a new Activity for each container.

        // setContent block migrated from the Launcher Activity
        var migratedContentCode: String? = null
        // Filled only when a default container's launcher activity had a setContent call that was
        // extracted. The extracted code and its imports then replace the generated body of the
        // composable.
        var migratedContentImports: List<String> = emptyList()

        // Skipping this block leaves the manifest, the activities and Main.kt untouched; only the
        // composable may still be written.
        if (needsDeclarationUpdate) {
            // Default types attach to the app's existing launcher activity through manifest
            // meta-data, and fall back to a new activity only when no launcher is found.
            if (containerType == ContainerType.DefaultWindowContainer || containerType == ContainerType.DefaultStage) {
                // The manifest path is fixed at src/main/AndroidManifest.xml inside the app
                // module. A default container needs it, so a missing file raises a usage error
                // further down.
                val manifestFile = appModule.resolve("src/main/AndroidManifest.xml")
                if (Files.exists(manifestFile)) {
                    // Returns the launcher activity name and whether the manifest was rewritten,
                    // or null when no launcher activity could be located.
                    val metadataResult = injectContainerMetaData(manifestFile, windowName, containerType, activityClassName, finalWindowStyle, finalWindowSize)
                    if (metadataResult != null) {
                        // Use the manifest package as context if available, otherwise use project package
                        val manifestPkg = getManifestPackageName(manifestFile) ?: packageName
                        val launcherActivityName = metadataResult.first
                        // A false flag means the closing </activity> tag was missing and the
                        // manifest was left as is. The launcher name is still used for the source
                        // edit below.
                        if (metadataResult.second) {
                            filesModified.add(manifestFile.toString())
                        }

                        // Construct full name
                        val fullClassName = if (launcherActivityName.startsWith(".")) {
                            // Relative names are resolved against the manifest package. For
                            // example ".MainActivity" with package "com.example.app" becomes
                            // "com.example.app.MainActivity". A bare "MainActivity" gets the
                            // package and a dot added, and a name that already contains dots is
                            // kept as written.
                            manifestPkg + launcherActivityName
                        } else if (launcherActivityName.contains(".")) {
                            launcherActivityName
                        } else if (manifestPkg.isNotEmpty()) {
                            "$manifestPkg.$launcherActivityName"
                        } else {
                            launcherActivityName
                        }
                        
                        // Looks for ClassName.kt, then ClassName.java, in the package folder under
                        // the java and kotlin source roots.
                        val sourceFile = findActivitySourceFile(appModule, fullClassName)
                        if (sourceFile != null) {
                            // The result pair holds whether the source file was written and the
                            // extracted setContent body, if any.
                            val result = injectSpatialDelegateIntoActivity(sourceFile, isDefaultContainer = true)
                            if (result.first) {
                                filesModified.add(sourceFile.toString())
                            }
                            // The migrated code and imports are used further down when the
                            // composable body is built.
                            result.second?.let {
                                migratedContentCode = it.content
                                migratedContentImports = it.imports
                            }
                        } else {
                            println("Warning: Could not find source file for Launcher Activity $fullClassName to inject SpatialActivityDelegate.")
                        }
                    } else {
                        // No launcher activity was found, so a new SpatialLaunchActivity subclass
                        // is created. The order matters: the activity must be registered with the
                        // MAIN/LAUNCHER intent filter first, because the metadata injection that
                        // follows finds its target by searching for the LAUNCHER category.
                        createContainerActivity(javaSrcDir, packageName, activityClassName, containerType, filesCreated)
                        // Register the new Activity as the Launcher Activity, then give it the container meta-data
                        injectActivityIntoManifest(manifestFile, activityClassName, filesModified, launcher = true)
                        injectContainerMetaData(manifestFile, windowName, containerType, activityClassName, finalWindowStyle, finalWindowSize)
                    }
                } else {
                    // The manifest is required for default types, so the run stops here with no
                    // activity or Main.kt changes.
                    throw UsageError("AndroidManifest.xml not found at $manifestFile")
                }
            } else {
                // WindowContainer and stage: Create Activity and update Manifest
                val manifestFile = appModule.resolve("src/main/AndroidManifest.xml")
                // For regular containers a missing manifest only skips registration; the activity
                // source is still created.
                if (Files.exists(manifestFile)) {
                    injectActivityIntoManifest(manifestFile, activityClassName, filesModified)
                }
                
                // Each regular container gets its own stub activity, which is referenced as
                // targetActivity in the Main.kt declaration.
                createContainerActivity(javaSrcDir, packageName, activityClassName, containerType, filesCreated)
            }
        }

        // Find Editor Asset Scene
        val editorScene = findEditorAssetScene(dir)
        
        // Prepare basic imports
        val baseImports = mutableListOf(
            "import androidx.compose.runtime.Composable",
            "import androidx.compose.ui.Modifier"
        )
        // The composable body is picked in this order: code migrated from the launcher activity,
        // then a scene-loading template when an editor scene exists, then a centred greeting. Each
        // branch adds its own imports, and the list is de-duplicated later.
        if (migratedContentImports.isNotEmpty()) {
            baseImports.addAll(migratedContentImports)
        }

        // Prepare the Scene Body
        val setupBlock: String = if (migratedContentCode != null) {
             "    // This content was migrated from MainActivity's setContent block\n" +
             migratedContentCode!!.prependIndent("    ")
        } else if (editorScene != null) {
            // The model name is the scene file name without its extension. For example
            // Sources/Scenes/Room.usda gives "Room".
            val baseName = editorScene.fileName.toString().removeSuffix(".usda")
            
            // Try to detect bundle name
            var detectedBundleName: String? = null
            // Three candidate bundle names are collected while climbing the folders; the order of
            // precedence is set where bundleName is chosen.
            var detectedBundleFromGradle: String? = null
            var detectedBundleFromPackName: String? = null
            // The scan starts at the scene's own folder and climbs parent by parent, but never
            // above the project directory given by --dir.
            var currentScan = editorScene.parent
            
            // Traverse up to project root (or until we hit the boundary of dir)
            while (currentScan != null && currentScan.startsWith(dir)) {
                // 1. Look for .spatialproject
                if (detectedBundleName == null) {
                    // Only the first file ending in .spatialproject in a folder is read, and only
                    // while no project name has been found yet, so the nearest one wins.
                    val projectFile = Files.list(currentScan).use { stream ->
                        stream.asSequence().filter { it.fileName.toString().endsWith(".spatialproject") }.firstOrNull()
                    }
                    if (projectFile != null) {
                        val content = Files.readString(projectFile)
                        // Takes the string value of the "projectName" key. For example
                        // "projectName": "Garden" gives "Garden.bundle". Without the key,
                        // "Garden.spatialproject" gives the same result from the file name.
                        val regex = Regex("\"projectName\"\\s*:\\s*\"([^\"]+)\"")
                        val match = regex.find(content)
                        if (match != null) {
                            detectedBundleName = match.groupValues[1] + ".bundle"
                        } else {
                            detectedBundleName = projectFile.fileName.toString().replace(".spatialproject", ".bundle")
                        }
                    }
                }
                
                // 2. Look for build.gradle.kts or build.gradle with a spatial block
                val buildFileKts = currentScan.resolve("build.gradle.kts")
                val buildFileGroovy = currentScan.resolve("build.gradle")
                // The Kotlin build script is preferred over the Groovy one when both exist.
                val scanBuildFile = if (Files.exists(buildFileKts)) buildFileKts else if (Files.exists(buildFileGroovy)) buildFileGroovy else null
                
                // The climb stops at the first folder that has a build file, whether or not the
                // file mentions a spatial block. A .spatialproject file above that folder is
                // therefore never seen.
                if (scanBuildFile != null) {
                    val content = Files.readString(scanBuildFile)
                    // spatial { name = "etc" } or spatial { name "etc" }
                    val regex = Regex("spatial\\s*\\{[^}]*name\\s*=?\\s*[\"']([^\"']+)[\"']")
                    val match = regex.find(content)
                    if (match != null) {
                        detectedBundleFromGradle = match.groupValues[1] + ".bundle"
                    }
                    // Use the directory name as fallback bundle name for spatial packing
                    if (content.contains("spatial_pack_task") || content.contains("spatial {")) {
                        // The folder name is used when the build file refers to the spatial
                        // packing task or a spatial block. For example a folder named scenes gives
                        // "scenes.bundle".
                        detectedBundleFromPackName = currentScan.fileName.toString() + ".bundle"
                    }
                    
                    // Stop at the first directory that has a build file
                    break
                }
                
                // Moving to the parent ends the loop at the filesystem root or once the path
                // leaves the project directory.
                currentScan = currentScan.parent
            }

            // Precedence: the name from the Gradle spatial block, then the .spatialproject name,
            // then the folder name, and finally "Main.bundle".
            val bundleName = detectedBundleFromGradle ?: detectedBundleName ?: detectedBundleFromPackName ?: "Main.bundle"
            
            // Chooses between the two scene-loading templates: the plugin-based entity loader or a
            // manual asset-bundle load inside SpatialView.
            var isPrimerPlugin = false

            val appBuildKts = appModule.resolve("build.gradle.kts")
            val appBuildGroovy = appModule.resolve("build.gradle")
            
            // Resolve the primer plugin alias if using version catalogs
            var primerPluginAliasRegex: Regex? = null
            // The version catalog is read from gradle/libs.versions.toml under the project root,
            // not under the app module.
            val versionsFile = dir.resolve("gradle/libs.versions.toml")
            if (Files.exists(versionsFile)) {
                val tomlContent = Files.readString(versionsFile)
                // Find the alias name for com.cyvarel.spatial.primer.plugin
                // e.g., primer-plugin = { id = "com.cyvarel.spatial.primer.plugin", version.ref = "..." }
                val pluginRegex = Regex("""([a-zA-Z0-9_-]+)\s*=\s*\{[^}]*id\s*=\s*["']com\.cyvarel\.spatial\.primer\.plugin["'][^}]*\}""")
                // Finds the first catalog entry whose inline table has the primer plugin id. Group
                // 1 is the alias key on the left of '='.
                val match = pluginRegex.find(tomlContent)
                if (match != null) {
                    // Catalog keys become dotted accessors. For example "primer-plugin" becomes
                    // "primer.plugin", and the dots are escaped so the regex matches
                    // alias(libs.plugins.primer.plugin) with any spacing.
                    val aliasName = match.groupValues[1].replace("-", ".")
                    // Generate regex to match alias(libs.plugins.x.y.z)
                    primerPluginAliasRegex = Regex("""alias\s*\(\s*libs\.plugins\.${aliasName.replace(".", "\\.")}\s*\)""")
                }
            }

            // Helper function to check if the build file uses com.cyvarel.spatial.primer.plugin
            fun checkPrimerPlugin(content: String): Boolean {
                // Any one hit is enough: the plugin id, the common alias, a primer block, the
                // alias resolved from the catalog, or any plugin alias whose accessor path
                // contains "primer".
                if (content.contains("com.cyvarel.spatial.primer.plugin")) return true
                if (content.contains("alias(libs.plugins.primer.plugin)")) return true
                if (content.contains("primer {")) return true
                if (primerPluginAliasRegex?.containsMatchIn(content) == true) return true
                if (Regex("""alias\s*\(\s*libs\.plugins\.[^)]*primer[^)]*\s*\)""").containsMatchIn(content)) return true
                return false
            }

            // Only the app module's own build file is checked, and the Kotlin script wins when
            // both exist.
            if (Files.exists(appBuildKts)) {
                val content = Files.readString(appBuildKts)
                if (checkPrimerPlugin(content)) {
                    isPrimerPlugin = true
                }
            } else if (Files.exists(appBuildGroovy)) {
                val content = Files.readString(appBuildGroovy)
                if (checkPrimerPlugin(content)) {
                    isPrimerPlugin = true
                }
            }

            // Plugin template: the entity is loaded once in a LaunchedEffect and kept in
            // remembered state, so SceneModelView recomposes when it arrives. $baseName and
            // $bundleName are filled in now, so the generated file holds the literal names.
            if (isPrimerPlugin) {
                baseImports.addAll(listOf(
                    "import androidx.compose.foundation.layout.Box",
                    "import androidx.compose.foundation.layout.fillMaxSize",
                    "import androidx.compose.runtime.LaunchedEffect",
                    "import androidx.compose.runtime.getValue",
                    "import androidx.compose.runtime.mutableStateOf",
                    "import androidx.compose.runtime.remember",
                    "import androidx.compose.runtime.setValue",
                    "import com.cyvarel.spatial.core.ecs.Entity",
                    "import com.cyvarel.spatial.primer.ui.SceneModelView",
                    "import com.cyvarel.spatial.primer.entity.fromBundle"
                ))

                """
                Box(modifier = modifier.fillMaxSize()) {
                    var entity by remember { mutableStateOf<Entity?>(null) }
                    LaunchedEffect(Unit) {
                        entity = Entity.fromBundle("$baseName", "$bundleName") 
                    }
                    SceneModelView(entity = entity, modifier = Modifier.fillMaxSize())
                }
                """.trimIndent().prependIndent("    ")
            } else {
                baseImports.addAll(listOf(
                    "import androidx.compose.foundation.layout.Box",
                    "import androidx.compose.foundation.layout.fillMaxSize",
                    "import com.cyvarel.spatial.core.ecs.Entity.Companion.load",
                    "import com.cyvarel.spatial.core.ecs.resource.AssetBundle",
                    "import com.cyvarel.spatial.core.ecs.resource.ResourceLoadingException",
                    "import com.cyvarel.spatial.ui.foundation.content.SpatialView",
                    "import kotlinx.coroutines.withContext",
                    "import kotlinx.coroutines.Dispatchers"
                ))
                
                """
                Box(modifier = modifier.fillMaxSize()) {
                    SpatialView(
                        Modifier.fillMaxSize()
                    ) { content, attachments ->
                        withContext(Dispatchers.IO) {
                            var bundle: AssetBundle? = null
                            try {
                                bundle = AssetBundle.load("asset://$bundleName")
                                load(modelName = "$baseName", bundle = bundle)
                            } catch (e: ResourceLoadingException) {
                                null
                            } finally {
                                bundle?.close()
                            }
                        }?.also {
                            content.addEntity(it)
                        }
                    }
                }
                """.trimIndent().prependIndent("    ")
            }
        } else {
            // With no migrated code and no editor scene, the body is a centred "Hello <name>!"
            // text, using the raw container name.
            baseImports.addAll(listOf(
                "import androidx.compose.foundation.layout.Box",
                "import androidx.compose.foundation.layout.fillMaxSize",
                "import androidx.compose.ui.Alignment", 
                "import com.cyvarel.spatial.ui.design.Text" 
            ))
            """
            Box(modifier = modifier.fillMaxSize()) {
                Text(text = "Hello $windowName!", modifier = Modifier.align(Alignment.Center))
            }
            """.trimIndent().prependIndent("    ")
        }

        // Duplicates between the base, migrated and template imports are removed, then the lines
        // are sorted alphabetically so the file gets a stable import order.
        val allImports = baseImports.distinct().sorted().joinToString("\n")

        // Generate Content Composable
        if (needsComponentUpdate) {
            // The template lines start at column 0, so trimIndent only drops the blank first and
            // last lines. setupBlock keeps the 4-space indent it was given.
            val targetContent = """
package $packageName

$allImports

@Composable
fun $entryComponentName(modifier: Modifier = Modifier) {
$setupBlock
}
""".trimIndent()

            // CREATE with TRUNCATE_EXISTING replaces any earlier content. The path is listed as
            // created even when it overwrote an existing file.
            Files.writeString(targetKtFile, targetContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            println("Created/Updated Composable at: $targetKtFile")
            filesCreated.add(targetKtFile.toString())
        }

        // Update Main.kt Declaration for all types
        if (needsDeclarationUpdate) {
            // Checked before the update, because updateOrCreateMainKt may create the file and that
            // decides which summary list gets the path.
            val existedBefore = Files.exists(mainFile)
            
            // Builds or replaces this container's block inside mainApp; see updateOrCreateMainKt
            // for the replace-or-append rules.
            updateOrCreateMainKt(mainFile, packageName, entryComponentName, containerType, windowName, activityClassName, finalWindowStyle, finalWindowSize)

            if (existedBefore) {
                filesModified.add(mainFile.toString())
            } else {
                filesCreated.add(mainFile.toString())
            }

            // Register mainApp with the Application class
            registerMainAppInApplication(appModule, packageName, filesCreated, filesModified)

            // Only default containers reuse a launcher activity whose own content call must give
            // way to the spatial delegate, so only they get this reminder.
            if (containerType == ContainerType.DefaultWindowContainer || containerType == ContainerType.DefaultStage) {
                actionsRequired.add("Check the injected Launcher Activity for any existing `setContent{...}` or `setContentView(...)` and remove it. Spatial Delegate will handle setting the content.")
            }
        }
        
        // The summary prints after every completed path; only an early cancel or a usage error
        // skips it.
        printSummary(filesCreated, filesModified, actionsRequired)
    }

    /**
     * Walks the whole tree under root and returns the folder of the first build script that
     * applies the Android application plugin or sets applicationId. Which module wins among
     * several depends on Files.walk order. The stream is closed by use.
     */
    private fun findAppModule(root: Path): Path? {
        // Find build.gradle.kts / build.gradle containing "com.android.application" or "applicationId"
        // Exclude lib modules
        return Files.walk(root).use { stream ->
            stream.asSequence().filter {
                (it.fileName.toString() == "build.gradle.kts" || it.fileName.toString() == "build.gradle")
            }
            .filter {
                // Lines containing "apply false" are dropped first. A root script that only
                // declares the application plugin, for example with id("com.android.application")
                // followed by apply false, therefore does not count as the app module.
                val content = Files.readAllLines(it).filterNot { line -> line.contains("apply false") }.joinToString("\n")
                content.contains("com.android.application") || content.contains("applicationId") || content.contains("android.application")
            }
            .map { it.parent }
            .firstOrNull()
        }
    }

    /**
     * The package comes from the manifest's package attribute, or failing that from namespace =
     * "..." in build.gradle.kts; Groovy build files are not read for it. For example
     * "com.example.app" maps to src/main/java/com/example/app, then to the same path under
     * src/main/kotlin.
     */
    private fun findPackageAndSrcDir(appModule: Path): Pair<String, Path>? {
        val manifest = appModule.resolve("src/main/AndroidManifest.xml")
        var packageName: String? = null
        
        if (Files.exists(manifest)) {
            val content = Files.readString(manifest)
            val regex = Regex("package=\"([^\"]+)\"")
            val match = regex.find(content)
            if (match != null) {
                packageName = match.groupValues[1]
            }
        }

        if (packageName == null) {
            // Check build.gradle.kts for namespace
            val buildFile = appModule.resolve("build.gradle.kts")
            if (Files.exists(buildFile)) {
                val content = Files.readString(buildFile)
                val regex = Regex("namespace\\s*=\\s*\"([^\"]+)\"")
                val match = regex.find(content)
                if (match != null) {
                    packageName = match.groupValues[1]
                }
            }
        }

        // Without a package name there is no source folder to write into, and run turns this null
        // into a usage error.
        if (packageName == null) return null

        // Find src root: usually src/main/java or src/main/kotlin
        val javaSrc = appModule.resolve("src/main/java")
        val pkgPath = packageName.replace('.', '/')
        val expectedDir = javaSrc.resolve(pkgPath)

        if (Files.exists(expectedDir)) {
            return Pair(packageName, expectedDir)
        } else {
             // The java root is checked first, so when both roots hold the package folder, the
             // java one is used.
             val kotlinSrc = appModule.resolve("src/main/kotlin")
             val expectedDirK = kotlinSrc.resolve(pkgPath)
             if (Files.exists(expectedDirK)) {
                 return Pair(packageName, expectedDirK)
             }
        }

        // Neither exists: create the directory under src/main/java
        Files.createDirectories(expectedDir)
        return Pair(packageName, expectedDir)
    }

    /**
     * Finds the launcher activity by text. It takes the first "android.intent.category.LAUNCHER",
     * the nearest "<activity" before it, that tag's android:name and the next "</activity>". It
     * then replaces any earlier container meta-data in that activity with a fresh block. Null
     * means a non-default type or no launcher found. Otherwise the pair holds the launcher name
     * and whether the manifest was written.
     */
    private fun injectContainerMetaData(
        manifestFile: Path, 
        containerId: String, 
        type: ContainerType,
        activityName: String,
        style: String,
        size: String
    ): Pair<String, Boolean>? { 
        val content = Files.readString(manifestFile)
        // Regular WindowContainer and Stage declare no manifest meta-data, so they return null at
        // once.
        if (type == ContainerType.DefaultWindowContainer || type == ContainerType.DefaultStage) {
             // Find the Launcher Activity.
             // We look for the activity with intent-filter containing android.intent.category.LAUNCHER
             val launcherCategoryIndex = content.indexOf("android.intent.category.LAUNCHER")
             if (launcherCategoryIndex != -1) {
                 // Find the activity tag start: <activity
                 val activityTagStart = content.lastIndexOf("<activity", launcherCategoryIndex)
                 if (activityTagStart != -1) {
                     // Find android:name to get the actual activity name
                     val nameRegex = Regex("android:name=\"([^\"]+)\"")
                     val nameMatch = nameRegex.find(content, activityTagStart)
                     // The name must come before the category text. Otherwise the first
                     // android:name after the tag belongs to an element after the category and is
                     // rejected.
                     if (nameMatch != null && nameMatch.range.first < launcherCategoryIndex) {
                         val launcherActivity = nameMatch.groupValues[1]
                         
                         // Find closing tag: </activity>
                         val activityTagEnd = content.indexOf("</activity>", launcherCategoryIndex)
                         // The closing tag is searched after the category, so it closes the same
                         // activity element.
                         if (activityTagEnd != -1) {
                             // Detect indentation by looking backwards
                             val lastLineBreak = content.lastIndexOf('\n', activityTagEnd)
                             val baseIndent = if (lastLineBreak != -1) {
                                 var indentCount = 0
                                 var j = lastLineBreak + 1
                                 while (j < activityTagEnd && content[j] == ' ') {
                                     indentCount++
                                     j++
                                 }
                                 indentCount
                             } else {
                                 8 // Fallback
                             }
                             val childIndentStr = " ".repeat(baseIndent + 4)
                             
                             val metadataBuilder = StringBuilder()
                             if (type == ContainerType.DefaultWindowContainer) {
                                 // The manifest takes bare numbers; for example "1280dp x 720dp"
                                 // becomes "1280x720".
                                 val parsedSize = parseSizeForManifest(size)
                                 // Repeats the normalisation so that any style other than "2"
                                 // writes "1".
                                 val styleLabel = if (style == "2") "2" else "1"
                                 // The heading comment's text contains both "Default" and
                                 // "Configuration", so the comment regex below removes it on the
                                 // next run, and repeated runs replace the block instead of
                                 // stacking copies.
                                 val metadataSnippet = """
                                    <!-- Planar DefaultWindowContainer Configuration -->
                                    <meta-data android:name="pico.spatial.windowcontainer.id" android:value="$containerId"/>
                                    <meta-data android:name="pico.spatial.windowcontainer.style" android:value="$styleLabel" />
                                    <meta-data android:name="pico.spatial.windowcontainer.defaultsize" android:value="$parsedSize" />
                                    <meta-data android:name="pico.spatial.windowcontainer.defaultsize.unit" android:value="dp" />
                                    <meta-data android:name="pico.spatial.windowcontainer.resizetype" android:value="1" />
                                    <meta-data android:name="pico.spatial.windowcontainer.resizerestriction" android:value="0" />
                                    <meta-data android:name="pico.spatial.windowcontainer.worldscaletype" android:value="1" />
                                    <meta-data android:name="pico.spatial.windowcontainer.captionbar" android:value="0" />
                                    <meta-data android:name="pico.spatial.windowcontainer.materialbackground" android:value="1"/>
                                    """.trimIndent().prependIndent(childIndentStr)
                                 metadataBuilder.append(metadataSnippet)
                             } else {
                                 // The stage values are fixed and do not depend on the style or
                                 // size passed in.
                                 val metadataSnippet = """
                                    <!-- DefaultStage Configuration -->
                                    <meta-data android:name="pico.spatial.stage.id" android:value="$containerId" />
                                    <meta-data android:name="pico.spatial.stage.style" android:value="3" />
                                    <meta-data android:name="pico.spatial.stage.immersion" android:value="100" />
                                    <meta-data android:name="pico.spatial.stage.immersion_min" android:value="100" />
                                    <meta-data android:name="pico.spatial.stage.immersion_max" android:value="100" />
                                    """.trimIndent().prependIndent(childIndentStr)
                                 metadataBuilder.append(metadataSnippet)
                             }
                             val metadataToInject = metadataBuilder.toString()

                             // Remove any existing container metadata or container comments inside the Activity range
                             val activityBlock = content.substring(activityTagStart, activityTagEnd)
                             
                             // Remove container-specific comments
                             val commentRegex = Regex("""\s*<!--.*?Default.*?Configuration.*?-->""")
                             // Removes single-line comments containing "Default" … "Configuration"
                             // from the activity element only ('.' does not cross newlines),
                             // together with the whitespace before them.
                             val blockWithoutComments = commentRegex.replace(activityBlock, "")
                             
                             // Remove known container metadata tags
                             val metadataRegex = Regex("""\s*<meta-data\s+android:name="pico\.spatial\.(?:windowcontainer|stage)\.[^"]+"\s+android:value="[^"]*"\s*/>""")
                             // Removes self-closing meta-data tags in either the windowcontainer
                             // or the stage namespace. Switching a launcher between a default
                             // window and a default stage therefore leaves only the new block. A
                             // tag is matched only when name comes before value.
                             val cleanedBlock = metadataRegex.replace(blockWithoutComments, "")
                             
                             val before = content.substring(0, activityTagStart)
                             // Only trailing spaces and tabs are trimmed, so the indent before
                             // </activity> is dropped and rebuilt as baseIndent spaces after the
                             // new block.
                             val cleanedBlockTrimmed = cleanedBlock.trimEnd(' ', '\t')
                             val after = content.substring(activityTagEnd)
                             val newContent = before + cleanedBlockTrimmed + "\n" + metadataToInject + "\n" + " ".repeat(baseIndent) + after
                             
                             Files.writeString(manifestFile, newContent)
                             println("Injected metadata into Manifest for Default Container.")
                             // True means the manifest file was rewritten, and run records it as
                             // modified.
                             return Pair(launcherActivity, true)
                         } else {
                             // No closing </activity> tag after the launcher category
                             println("Could not find closing </activity> tag.")
                             // Returns the launcher name so the source edit can still run, while
                             // false tells run the manifest was not changed.
                             return Pair(launcherActivity, false)
                         }
                     }
                 }
             }
        } else {
            return null
        }
        // Reached when the category text, the enclosing tag or a name before the category is
        // missing.
        println("Could not find Launcher Activity in Manifest.")
        return null
    }

    /**
     * Keeps only digits and dots in each x-separated part and drops one trailing dot. For example
     * "1000.dp" becomes "1000." and then "1000", and "1280dp x 720dp" gives "1280x720". Parts
     * beyond the third are ignored, and fewer than two numbers give "1280x720".
     */
    private fun parseSizeForManifest(sizeStr: String): String {
        val parts = sizeStr.split(Regex("[xX]")).map { 
            it.trim().replace(Regex("[^0-9.]"), "").let { s -> if (s.endsWith(".")) s.dropLast(1) else s }
        }.filter { it.isNotEmpty() }
        return when {
            parts.size >= 3 -> "${parts[0]}x${parts[1]}x${parts[2]}"
            parts.size >= 2 -> "${parts[0]}x${parts[1]}"
            else -> "1280x720"
        }
    }

    /**
     * Makes the launcher activity use the spatial delegate. If no delegate call exists yet, it
     * adds two imports after the package line, adds a delegate property after the first class
     * brace, and calls setSpatialContent at the end of onCreate. For default containers it also
     * comments out the setContent call in onCreate and returns its body. The result pair holds
     * whether the file was written and the extraction.
     */
    private fun injectSpatialDelegateIntoActivity(activityFile: Path, isDefaultContainer: Boolean = false): Pair<Boolean, ExtractionResult?> {
        val content = Files.readString(activityFile)
        
        // Check if already using Spatial DSL
        if (content.contains(": SpatialLaunchActivity") || content.contains(":SpatialLaunchActivity")) {
            println("Launcher Activity already inherits from SpatialLaunchActivity.")
            return Pair(false, null)
        }

        var newContent = content
        var modified = false
        var extractionResult: ExtractionResult? = null
        // Taken from the original text: when the delegate already exists, the import, property and
        // call steps are skipped, but setContent migration still runs.
        val hasDelegate = content.contains("spatialActivityDelegate()")

        if (!hasDelegate) {
            // 1. Add imports
            val importsToAdd = StringBuilder()
            // Two imports are checked separately because the type and the function differ only in
            // the case of their first letter, and contains is case-sensitive.
            if (!content.contains("com.cyvarel.spatial.ui.platform.stub.delegate.SpatialActivityDelegate")) {
                importsToAdd.append("import com.cyvarel.spatial.ui.platform.stub.delegate.SpatialActivityDelegate\n")
            }
            if (!content.contains("com.cyvarel.spatial.ui.platform.stub.delegate.spatialActivityDelegate")) {
                importsToAdd.append("import com.cyvarel.spatial.ui.platform.stub.delegate.spatialActivityDelegate\n")
            }
            
            if (importsToAdd.isNotEmpty()) {
                // Look for package declaration to insert after
                val packageRegex = Regex("package\\s+([\\w\\.]+)")
                val packageMatch = packageRegex.find(content)
                if (packageMatch != null) {
                    // Inserts right after the package name, with a blank line in between.
                    // importsToAdd already ends each import with a newline.
                    val insertPos = packageMatch.range.last + 1
                    newContent = newContent.replaceRange(insertPos, insertPos, "\n\n$importsToAdd")
                } else {
                    newContent = importsToAdd.toString() + "\n" + newContent
                }
            }

            // 2. Add property delegate
            // Look for class definition start
            val classRegex = Regex("class\\s+\\w+\\s*(?::\\s*[\\w\\(\\)\\s,\\.<>]+)?\\s*\\{")
            // Matches the first class header with an optional supertype list made of words,
            // parentheses, dots, commas and angle brackets. The search runs on newContent, after
            // the imports were added. If there is no match, no property is added and modified
            // stays false.
            val classMatch = classRegex.find(newContent)
            if (classMatch != null) {
                val insertPos = classMatch.range.last + 1
                // The property is indented by 4 spaces as the first member of the class body.
                val delegateProperty = "\n    private val spatialDelegate: SpatialActivityDelegate by spatialActivityDelegate()\n"
                newContent = newContent.substring(0, insertPos) + delegateProperty + newContent.substring(insertPos)
                modified = true
            }
        }

        // 3. Migrate the setContent block inside onCreate for default containers
        val onCreateRegex = Regex("override\\s+fun\\s+onCreate\\s*\\(\\s*[^)]*\\s*\\)\\s*\\{")
        // Matches an onCreate override with any parameter list that has no nested parentheses, for
        // example override fun onCreate(savedInstanceState: Bundle?) {.
        val onCreateMatch = onCreateRegex.find(newContent)
        if (onCreateMatch != null) {
            // Search for setContent from the start of the onCreate body
            val rest = newContent.substring(onCreateMatch.range.last)
            if (isDefaultContainer) {
                // The returned start and end offsets mark the setContent call inside rest, and the
                // object also carries the code and imports moved into the composable.
                val extractResult = extractSetContent(rest, newContent)
                if (extractResult != null) {
                    extractionResult = extractResult
                    val absStart = onCreateMatch.range.last + extractResult.startIndex
                    val absEnd = onCreateMatch.range.last + extractResult.endIndex
                    
                    val before = newContent.substring(0, absStart)
                    val setContentCode = newContent.substring(absStart, absEnd)
                    val after = newContent.substring(absEnd)
                    
                    // Check if already commented out
                    val lastLine = before.lines().lastOrNull() ?: ""
                    val trimmed = lastLine.trim()
                    if (!trimmed.endsWith("//") && !trimmed.startsWith("//") && !trimmed.startsWith("/*")) {
                        // Comment out setContentCode lines
                        val lines = setContentCode.lines()
                        // Each line of the call becomes an 8-space "// " comment, so the activity
                        // keeps the old code for reference.
                        val commentedCode = lines.joinToString("\n") { "        // $it" }
                        
                        val comment = "\n        /* \n" +
                                     "         * XXX: setContent() call is commented out! Spatial Delegate will handle it.\n" +
                                     "         * The original content is migrated to the container composable.\n" +
                                     "         */\n"
                        newContent = before + comment + commentedCode + after
                        modified = true
                    }
                }
            }

            if (!hasDelegate) {
                // 4. Call spatialDelegate.setSpatialContent() at the end of onCreate
                val onCreateMatch2 = onCreateRegex.find(newContent)
                if (onCreateMatch2 != null) {
                    // Find the matching closing brace for onCreate
                    var openBraces = 1
                    var onCreateCloseIdx = -1
                    val startIdx = onCreateMatch2.range.last + 1
                    for (i in startIdx until newContent.length) {
                        if (newContent[i] == '{') openBraces++
                        if (newContent[i] == '}') {
                            openBraces--
                            if (openBraces == 0) {
                                onCreateCloseIdx = i
                                break
                            }
                        }
                    }
                    
                    if (onCreateCloseIdx != -1) {
                        // Checks the whole file, so an existing call anywhere stops a second one
                        // from being added.
                        if (!newContent.contains("spatialDelegate.setSpatialContent()")) {
                            // Inject spatialDelegate.setSpatialContent() before closing brace
                            val before = newContent.substring(0, onCreateCloseIdx)
                            val after = newContent.substring(onCreateCloseIdx)
                            // The call becomes the last statement of onCreate, indented by 8
                            // spaces, and the closing brace gets a 4-space indent back.
                            newContent = before + "\n        spatialDelegate.setSpatialContent()\n    " + after
                            modified = true
                        }
                    } else {
                        // Fallback: insert after super.onCreate
                        val superOnCreateRegex = Regex("super\\.onCreate\\([^)]*\\)")
                        // Used when the braces never balance: the call goes right after
                        // super.onCreate(...) if that follows the header, or else right after the
                        // header brace.
                        val superOnCreateMatch = superOnCreateRegex.find(newContent, onCreateMatch2.range.last)
                        if (superOnCreateMatch != null) {
                            val insertPos = superOnCreateMatch.range.last + 1
                            val insertText = "\n        spatialDelegate.setSpatialContent()"
                            newContent = newContent.substring(0, insertPos) + insertText + newContent.substring(insertPos)
                            modified = true
                        } else {
                            val insertPos = onCreateMatch2.range.last + 1
                            val insertText = "\n        spatialDelegate.setSpatialContent()"
                            newContent = newContent.substring(0, insertPos) + insertText + newContent.substring(insertPos)
                            modified = true
                        }
                    }
                }
            }
        }

        // The file is only written when some step changed it. The message tells whether only
        // migration happened or the delegate was newly added.
        if (modified) {
            Files.writeString(activityFile, newContent)
            println(if (hasDelegate) "Launcher Activity already used SpatialActivityDelegate, but setContent{} was migrated." else "Injected SpatialActivityDelegate into ${activityFile.fileName}")
        } else {
            println("Launcher Activity already uses SpatialActivityDelegate and setContent{} is handled.")
        }
        return Pair(modified, extractionResult)
    }

    /**
     * Splits the name at its last dot. For example "com.example.app.MainActivity" is looked for as
     * com/example/app/MainActivity.kt, then .java, under src/main/java and then src/main/kotlin. A
     * name without dots is looked for directly in each root. The first existing file wins.
     */
    private fun findActivitySourceFile(appModule: Path, fullClassName: String): Path? {
        val lastDotIndex = fullClassName.lastIndexOf('.')
        val packageName = if (lastDotIndex != -1) fullClassName.substring(0, lastDotIndex) else ""
        val className = if (lastDotIndex != -1) fullClassName.substring(lastDotIndex + 1) else fullClassName
        
        val srcDirs = listOf(
            appModule.resolve("src/main/java"),
            appModule.resolve("src/main/kotlin")
        )
        
        val pkgPath = packageName.replace('.', '/')
        for (srcDir in srcDirs) {
            val packageDir = srcDir.resolve(pkgPath)
            if (Files.exists(packageDir)) {
                // Check exact match first
                val ktFile = packageDir.resolve("$className.kt")
                if (Files.exists(ktFile)) return ktFile
                val javaFile = packageDir.resolve("$className.java")
                if (Files.exists(javaFile)) return javaFile
            }
        }
        return null
    }

    /**
     * Returns the first regular .usda file whose path text contains "Sources/Scenes", searching
     * the whole tree under root. Which file wins among several depends on Files.walk order, and
     * null means no editor scene.
     */
    private fun findEditorAssetScene(root: Path): Path? {
        val scenePath = "Sources/Scenes"
        return Files.walk(root).use { stream ->
            stream.asSequence()
                .filter { Files.isRegularFile(it) && it.extension == "usda" }
                .filter { it.toString().contains(scenePath) }
                .firstOrNull()
        }
    }

    /**
     * Writes a one-line activity that only extends a base class: SpatialLaunchActivity for default
     * types, SpatialStubActivity for regular ones. An existing file of that name is left untouched
     * and is not added to filesCreated.
     */
    private fun createContainerActivity(
        javaSrcDir: Path, 
        packageName: String, 
        activityName: String, 
        type: ContainerType,
        filesCreated: MutableList<String>
    ) {
        val activityFile = javaSrcDir.resolve("$activityName.kt")

        // Only create if it does not exist yet
        if (Files.exists(activityFile)) {
             println("Activity $activityName already exists, skipping creation.")
             return
        }

        val baseClass = if (type == ContainerType.DefaultWindowContainer || type == ContainerType.DefaultStage) {
            "com.cyvarel.spatial.ui.platform.SpatialLaunchActivity"
        } else {
            "com.cyvarel.spatial.ui.platform.stub.SpatialStubActivity"
        }

        val code = """
            package $packageName

            class $activityName : $baseClass()
        """.trimIndent()

        Files.writeString(activityFile, code, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        println("Created Activity at: $activityFile")
        filesCreated.add(activityFile.toString())
    }

    /**
     * Creates Main.kt with a mainApp function holding this container's declaration. If the file
     * exists and contains mainApp, it adds the missing imports and then replaces a matching
     * declaration block or appends one before the file's last '}'. If an existing file has no
     * mainApp, it only prints a message.
     */
    private fun updateOrCreateMainKt(
        file: Path,
        packageName: String,
        entryComponentName: String,
        type: ContainerType, 
        windowName: String,
        activityName: String,
        style: String,
        size: String
    ) {
        // The DSL size is only used by the regular WindowContainer declaration; a default window's
        // size goes into the manifest meta-data.
        val sizeParsed = parseSizeForDsl(size, style == "2")
        val formStr = if (style == "2") "Form.Volumetric" else "Form.Planar"
        val containerDeclaration = when (type) {
            // Default declarations carry no id, size or activity, because those come from the
            // launcher activity's manifest meta-data.
            ContainerType.DefaultWindowContainer -> """
                DefaultWindowContainer {
                    $entryComponentName()
                }
            """.trimIndent()
            // Regular containers name the activity created for them, so mainApp can route this
            // container to that activity class.
            ContainerType.WindowContainer -> """
                WindowContainer(
                    id = "$windowName",
                    form = $formStr,
                    defaultSize = $sizeParsed,
                    targetActivity = $activityName::class.java
                ) {
                    $entryComponentName()
                }
            """.trimIndent()
            ContainerType.DefaultStage -> """
                DefaultStage {
                    $entryComponentName()
                }
            """.trimIndent()
            ContainerType.Stage -> """
                Stage(
                    id = "$windowName",
                    targetActivity = $activityName::class.java
                ) {
                    $entryComponentName()
                }
            """.trimIndent()
        }

        // New files get the SpatialAppScope import plus the imports the chosen declaration needs.
        if (!Files.exists(file)) {
            val importStatement = when (type) {
                ContainerType.DefaultWindowContainer -> "import com.cyvarel.spatial.ui.foundation.dsl.DefaultWindowContainer"
                // WindowContainer also needs Form, WindowContainerSize and the dp extension,
                // because its declaration uses all three.
                ContainerType.WindowContainer -> "import com.cyvarel.spatial.ui.foundation.dsl.WindowContainer\nimport com.cyvarel.spatial.ui.foundation.dsl.Form\nimport com.cyvarel.spatial.ui.foundation.dsl.WindowContainerSize\nimport androidx.compose.ui.unit.dp"
                ContainerType.DefaultStage -> "import com.cyvarel.spatial.ui.foundation.dsl.DefaultStage"
                ContainerType.Stage -> "import com.cyvarel.spatial.ui.foundation.dsl.Stage"
            }
            // The template starts at column 0 and the declaration is indented by 4 spaces inside
            // the with(scope) body.
            val code = """
package $packageName

import com.cyvarel.spatial.ui.foundation.dsl.SpatialAppScope
$importStatement

fun mainApp(scope: SpatialAppScope) = with(scope) {
${containerDeclaration.prependIndent("    ")}
}
""".trimIndent()
            Files.writeString(file, code)
            println("Created Main.kt at $file")
        } else {
            val content = Files.readString(file)
            if (content.contains("fun mainApp")) {
                // The last '}' in the file is assumed to close mainApp; that is where a new
                // declaration goes when no existing block matches.
                val lastBrace = content.lastIndexOf('}')
                if (lastBrace != -1) {
                    // Check/Add imports
                    var newContent = content
                    val importsToAdd = mutableListOf<String>()
                    
                    // Each import is skipped when its text already appears in the file; each type
                    // adds only its own DSL name.
                    if (type == ContainerType.DefaultStage && !content.contains("import com.cyvarel.spatial.ui.foundation.dsl.DefaultStage")) {
                         importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.DefaultStage")
                    }
                    if (type == ContainerType.Stage && !content.contains("import com.cyvarel.spatial.ui.foundation.dsl.Stage")) {
                         importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.Stage")
                    }
                    if (type == ContainerType.WindowContainer && !content.contains("import com.cyvarel.spatial.ui.foundation.dsl.WindowContainer")) {
                        importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.WindowContainer")
                    }
                    if (type == ContainerType.DefaultWindowContainer && !content.contains("import com.cyvarel.spatial.ui.foundation.dsl.DefaultWindowContainer")) {
                         importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.DefaultWindowContainer")
                    }
                    if (type == ContainerType.WindowContainer) {
                        if (!content.contains("import com.cyvarel.spatial.ui.foundation.dsl.Form")) {
                            importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.Form")
                        }
                        if (!content.contains("import com.cyvarel.spatial.ui.foundation.dsl.WindowContainerSize")) {
                            importsToAdd.add("import com.cyvarel.spatial.ui.foundation.dsl.WindowContainerSize")
                        }
                        if (!content.contains("import androidx.compose.ui.unit.dp")) {
                            importsToAdd.add("import androidx.compose.ui.unit.dp")
                        }
                    }

                    // The imports are placed right after the package line; a file without a
                    // package line gets no new imports.
                    if (importsToAdd.isNotEmpty()) {
                        val packageRegex = Regex("package\\s+([\\w\\.]+)")
                        val packageMatch = packageRegex.find(newContent)
                        if (packageMatch != null) {
                            val joinedImports = importsToAdd.joinToString("\n")
                            val insertPos = packageMatch.range.last + 1
                            newContent = newContent.replaceRange(insertPos, insertPos, "\n\n$joinedImports")
                        }
                    }

                    // Replace an existing matching declaration, otherwise append one
                    val updatedContent = when (type) {
                        ContainerType.WindowContainer -> {
                             // Matches, at a line start, WindowContainer( with id = "<name>"
                             // before any '{', then the ')' and '{' that open its body. The name
                             // is escaped. replaceBlock then swaps that whole block, up to its
                             // matching brace, for the fresh declaration.
                             val windowRegex = Regex("(?m)^\\s*WindowContainer\\s*\\([^{]*?id\\s*=\\s*\"${Regex.escape(windowName)}\"[\\s\\S]*?\\)\\s*\\{")
                             
                             var handled = false
                             var finalCode = newContent
                             if (windowRegex.containsMatchIn(newContent)) {
                                 finalCode = replaceBlock(newContent, windowRegex, containerDeclaration.prependIndent("    "))
                                 handled = true
                             }
                             
                             if (!handled) {
                                 // With no block for this id, the declaration is appended before
                                 // the last '}' in the file.
                                 val insertPos = finalCode.lastIndexOf('}')
                                 finalCode = finalCode.substring(0, insertPos) + "\n" + containerDeclaration.prependIndent("    ") + "\n" + finalCode.substring(insertPos)
                             }
                             finalCode
                        }
                        ContainerType.Stage -> {
                             // "^\s*Stage" requires Stage to be the first word on its line, so
                             // DefaultStage blocks never match this regex.
                             val stageRegex = Regex("(?m)^\\s*Stage\\s*\\([^{]*?id\\s*=\\s*\"${Regex.escape(windowName)}\"[\\s\\S]*?\\)\\s*\\{")
                             
                             var handled = false
                             var finalCode = newContent
                             if (stageRegex.containsMatchIn(newContent)) {
                                 finalCode = replaceBlock(newContent, stageRegex, containerDeclaration.prependIndent("    "))
                                 handled = true
                             }
                             
                             if (!handled) {
                                 val insertPos = finalCode.lastIndexOf('}')
                                 finalCode = finalCode.substring(0, insertPos) + "\n" + containerDeclaration.prependIndent("    ") + "\n" + finalCode.substring(insertPos)
                             }
                             finalCode
                        }
                        // Both default types share one rule: an existing default block of either
                        // kind is replaced, DefaultWindowContainer first. Switching between them
                        // keeps a single default declaration.
                        ContainerType.DefaultWindowContainer, ContainerType.DefaultStage -> {
                            // The brace must follow the name directly, apart from whitespace, so a
                            // default block written with arguments in parentheses does not match.
                            val defaultWindowRegex = Regex("(?m)^\\s*DefaultWindowContainer\\s*\\{")
                            val defaultStageRegex = Regex("(?m)^\\s*DefaultStage\\s*\\{")
                            
                            var handled = false
                            var finalCode = newContent
                            if (defaultWindowRegex.containsMatchIn(newContent)) {
                                finalCode = replaceBlock(newContent, defaultWindowRegex, containerDeclaration.prependIndent("    "))
                                handled = true
                            } else if (defaultStageRegex.containsMatchIn(newContent)) {
                                finalCode = replaceBlock(newContent, defaultStageRegex, containerDeclaration.prependIndent("    "))
                                handled = true
                            }
                            
                            if (!handled) {
                                // Fallback: insert before the last '}' of the file
                                val lastBraceIndex = finalCode.lastIndexOf('}')
                                val insertion = "\n" + containerDeclaration.prependIndent("    ") + "\n"
                                finalCode = finalCode.substring(0, lastBraceIndex) + insertion + finalCode.substring(lastBraceIndex)
                            }
                            finalCode
                        }
                    }
                    Files.writeString(file, updatedContent)
                    println("Updated Main.kt")
                } else {
                    println("Could not find place to insert in Main.kt")
                }
            } else {
                println("Main.kt exists but does not contain mainApp function.")
            }
        }
    }

    /**
     * Cleans the parts as parseSizeForManifest does, then fills any missing value. Volumetric uses
     * 1000 for each missing dimension, and planar uses 1280 and 720. For example "1280dp x 720dp"
     * gives WindowContainerSize(1280.dp, 720.dp), and volumetric "800" gives
     * WindowContainerSize(800.dp, 1000.dp, 1000.dp).
     */
    private fun parseSizeForDsl(sizeStr: String, isVolumetric: Boolean): String {
        val parts = sizeStr.split(Regex("[xX]")).map { 
            it.trim().replace(Regex("[^0-9.]"), "").let { s -> if (s.endsWith(".")) s.dropLast(1) else s }
        }.filter { it.isNotEmpty() }
        return if (isVolumetric) {
            val w = parts.getOrNull(0) ?: "1000"
            val h = parts.getOrNull(1) ?: "1000"
            val d = parts.getOrNull(2) ?: "1000"
            "WindowContainerSize($w.dp, $h.dp, $d.dp)"
        } else {
            val w = parts.getOrNull(0) ?: "1280"
            val h = parts.getOrNull(1) ?: "720"
            "WindowContainerSize($w.dp, $h.dp)"
        }
    }

    /**
     * Makes the Application class call launch(::mainApp). If the manifest names an application
     * class, its source is found and edited. Otherwise SpatialApplication is created and
     * registered. Without a manifest it does nothing.
     */
    private fun registerMainAppInApplication(
        appModule: Path,
        mainAppPackage: String,
        filesCreated: MutableList<String>,
        filesModified: MutableList<String>
    ) {
        val manifestFile = appModule.resolve("src/main/AndroidManifest.xml")
        if (!Files.exists(manifestFile)) return

        val manifestContent = Files.readString(manifestFile)
        // [^>]* keeps the search inside the <application ...> tag, so only that tag's own
        // android:name is taken.
        val applicationClassRegex = Regex("<application[^>]*android:name=\"([^\"]+)\"")
        val applicationClassMatch = applicationClassRegex.find(manifestContent)

        if (applicationClassMatch != null) {
            val appClassName = applicationClassMatch.groupValues[1]
            val manifestPkg = getManifestPackageName(manifestFile) ?: mainAppPackage
            // The same resolution as for the launcher activity. For example ".App" with package
            // "com.example" becomes "com.example.App".
            val fullClassName = if (appClassName.startsWith(".")) {
                manifestPkg + appClassName
            } else if (appClassName.contains(".")) {
                appClassName
            } else if (manifestPkg.isNotEmpty()) {
                "$manifestPkg.$appClassName"
            } else {
                appClassName
            }
            resolveAndInjectApplication(appModule, mainAppPackage, fullClassName, filesModified)
        } else {
            val manifestPkg = getManifestPackageName(manifestFile) ?: mainAppPackage
            createAndRegisterApplication(appModule, manifestPkg, mainAppPackage, manifestFile, manifestContent, filesCreated, filesModified)
        }
    }

    /**
     * Returns the first package="..." value in the manifest, or null when the file or the
     * attribute is missing.
     */
    private fun getManifestPackageName(manifestFile: Path): String? {
        if (!Files.exists(manifestFile)) return null
        val manifestContent = Files.readString(manifestFile)
        val packageRegex = Regex("package=\"([^\"]+)\"")
        val packageMatch = packageRegex.find(manifestContent)
        return packageMatch?.groupValues?.get(1)
    }

    /**
     * Looks for the Application source under the java and kotlin roots. In each package folder it
     * first tries ClassName.kt, then any .kt file in that folder (not in subfolders) declaring the
     * class. Java files are not considered. A found file gets launch(::mainApp) injected and is
     * recorded as modified; otherwise a warning asks for a manual edit.
     */
    private fun resolveAndInjectApplication(
        appModule: Path,
        mainAppPackage: String,
        fullClassName: String,
        filesModified: MutableList<String>
    ) {
        // Find Application file
        val lastDotIndex = fullClassName.lastIndexOf('.')
        val packageName = if (lastDotIndex != -1) fullClassName.substring(0, lastDotIndex) else ""
        val className = if (lastDotIndex != -1) fullClassName.substring(lastDotIndex + 1) else fullClassName
        
        val srcDirs = listOf(
            appModule.resolve("src/main/java"),
            appModule.resolve("src/main/kotlin")
        )
        
        val pkgPath = packageName.replace('.', '/')
        var applicationFile: Path? = null
        for (srcDir in srcDirs) {
            val packageDir = srcDir.resolve(pkgPath)
            if (Files.exists(packageDir)) {
                val ktFile = packageDir.resolve("$className.kt")
                if (Files.exists(ktFile)) {
                    applicationFile = ktFile
                    break
                }
                // Also check for the class declared in a file with a different name
                val foundFile = Files.list(packageDir).use { stream ->
                    stream.asSequence()
                        .filter { it.extension == "kt" }
                        .filter {
                            try {
                                val fileContent = Files.readString(it)
                                // Matches a declaration such as "class MyApp : Application() {" by
                                // requiring ':', '{' or '(' after the name. A file that cannot be
                                // read counts as no match.
                                Regex("class\\s+" + className + "\\s*[:\\{(]").containsMatchIn(fileContent)
                            } catch (e: Exception) {
                                false
                            }
                        }
                        .firstOrNull()
                }
                if (foundFile != null) {
                    applicationFile = foundFile
                    break
                }
            }
        }

        if (applicationFile != null) {
            injectLaunchIntoApplication(applicationFile, mainAppPackage)
            filesModified.add(applicationFile.toString())
        } else {
            println("Warning: Could not find Application class source file for $fullClassName. Please manually add 'launch(::mainApp)' to your Application.onCreate().")
        }
    }

    private fun injectLaunchIntoApplication(file: Path, mainAppPackage: String) {
        val content = Files.readString(file)
        // Makes repeated runs harmless: a file that already launches mainApp is left unchanged.
        if (content.contains("launch(::mainApp)")) {
            println("Application class already contains launch(::mainApp).")
            return
        }

        var newContent = content
        
        // 1. Add imports
        val packageRegex = Regex("package\\s+([\\w\\.]+)")
        val packageMatcher = packageRegex.find(content)
        // mainApp is imported only when the Application lives in a different package from Main.kt.
        val currentPkg = packageMatcher?.groupValues?.get(1)
        
        val importsToAdd = StringBuilder()
        if (!content.contains("com.cyvarel.spatial.ui.foundation.dsl.launch")) {
            importsToAdd.append("import com.cyvarel.spatial.ui.foundation.dsl.launch\n")
        }
        if (currentPkg != mainAppPackage && !content.contains("import $mainAppPackage.mainApp")) {
            importsToAdd.append("import $mainAppPackage.mainApp\n")
        }

        if (importsToAdd.isNotEmpty()) {
            val packageMatch = packageRegex.find(newContent)
            if (packageMatch != null) {
                val insertPos = packageMatch.range.last + 1
                newContent = newContent.replaceRange(insertPos, insertPos, "\n\n$importsToAdd")
            } else {
                newContent = importsToAdd.toString() + "\n" + newContent
            }
        }

        // 2. Add launch(::mainApp) to onCreate
        if (newContent.contains("fun onCreate()")) {
            // Only a parameterless onCreate is handled, with any whitespace before the brace.
            val overrideRegex = Regex("fun\\s+onCreate\\(\\)\\s*\\{")
            val overrideMatcher = overrideRegex.find(newContent)
            if (overrideMatcher != null) {
                val startIdx = overrideMatcher.range.last + 1
                var openBraces = 1
                var closeIdx = -1
                // The same raw brace counting as for the activity, starting at 1 for the header
                // brace.
                for (i in startIdx until newContent.length) {
                    if (newContent[i] == '{') openBraces++
                    else if (newContent[i] == '}') {
                        openBraces--
                        if (openBraces == 0) {
                            closeIdx = i
                            break
                        }
                    }
                }
                if (closeIdx != -1) {
                    val before = newContent.substring(0, closeIdx)
                    val after = newContent.substring(closeIdx)
                    // Placed before onCreate's closing brace, so it runs after super.onCreate()
                    // and the existing setup.
                    newContent = before + "\n        launch(::mainApp)\n    " + after
                    Files.writeString(file, newContent)
                    println("Injected launch(::mainApp) into Application class.")
                } else {
                    println("Warning: Could not find closing brace of onCreate(). Please manually add 'launch(::mainApp)'.")
                }
            }
        } else {
            // Need to inject onCreate entirely
            val classRegex = Regex("class\\s+\\w+\\s*(?::\\s*[\\w\\(\\)\\s,]+)?\\s*\\{")
            // With no onCreate, a full override calling super.onCreate() and then launch is
            // inserted after the class body's opening brace. The supertype list may hold only
            // words, parentheses, whitespace and commas.
            val classMatch = classRegex.find(newContent)
            if (classMatch != null) {
                val insertPos = classMatch.range.last + 1
                val onCreateCode = "\n    override fun onCreate() {\n        super.onCreate()\n        launch(::mainApp)\n    }\n"
                newContent = newContent.substring(0, insertPos) + onCreateCode + newContent.substring(insertPos)
                Files.writeString(file, newContent)
                println("Injected onCreate() with launch(::mainApp) into Application class.")
            } else {
                println("Warning: Could not find class body to inject onCreate(). Please manually add 'launch(::mainApp)'.")
            }
        }
    }

    /**
     * Writes SpatialApplication.kt under src/main/java in the manifest package, creating folders
     * as needed and replacing any existing file. It then adds android:name=".SpatialApplication"
     * to the first <application tag in the manifest.
     */
    private fun createAndRegisterApplication(
        appModule: Path,
        targetPackageName: String,
        mainAppPackage: String,
        manifestFile: Path,
        manifestContent: String,
        filesCreated: MutableList<String>,
        filesModified: MutableList<String>
    ) {
        // 1. Create SpatialApplication.kt
        val javaSrc = appModule.resolve("src/main/java")
        val pkgPath = targetPackageName.replace('.', '/')
        val targetDir = javaSrc.resolve(pkgPath)
        Files.createDirectories(targetDir)

        val appFile = targetDir.resolve("SpatialApplication.kt")
        // The import is left out when both packages match, because mainApp then resolves without
        // it.
        val mainAppImport = if (targetPackageName != mainAppPackage) {
            "import $mainAppPackage.mainApp\n"
        } else {
            ""
        }
        val code = """
            package $targetPackageName

            import android.app.Application
            import com.cyvarel.spatial.ui.foundation.dsl.launch
            $mainAppImport
            class SpatialApplication : Application() {
                override fun onCreate() {
                    super.onCreate()
                    launch(::mainApp)
                }
            }
        """.trimIndent()
        Files.writeString(appFile, code)
        println("Created SpatialApplication.kt at $appFile")
        filesCreated.add(appFile.toString())

        // 2. Update AndroidManifest.xml
        // Find index of <application
        val appTagRegex = Regex("<application")
        // Inserts the attribute right after the tag name. For example "<application
        // android:label=..." becomes "<application android:name=\".SpatialApplication\"
        // android:label=...".
        val match = appTagRegex.find(manifestContent)
        if (match != null) {
            val insertAt = match.range.last + 1
            val before = manifestContent.substring(0, insertAt)
            val after = manifestContent.substring(insertAt)
            val newManifest = "$before android:name=\".SpatialApplication\"$after"
            Files.writeString(manifestFile, newManifest)
            println("Registered SpatialApplication in AndroidManifest.xml")
            filesModified.add(manifestFile.toString())
        } else {
            println("Warning: Could not find <application> tag in Manifest to register SpatialApplication.")
        }
    }

    /**
     * Adds an activity element before </application>, using a leading-dot name. An activity
     * already listed as ".Name" or "Name" is skipped; a fully qualified entry is not checked. With
     * launcher set, the element is exported and gets the MAIN/LAUNCHER intent filter; otherwise it
     * is a self-closing, non-exported entry.
     */
    private fun injectActivityIntoManifest(
        manifestFile: Path, 
        activityName: String,
        filesModified: MutableList<String>,
        launcher: Boolean = false
    ) {
        val content = Files.readString(manifestFile)
        if (content.contains("android:name=\".$activityName\"") || content.contains("android:name=\"$activityName\"")) {
            println("Activity $activityName is already registered in AndroidManifest.xml.")
            return
        }

        val applicationEndIndex = content.indexOf("</application>")
        if (applicationEndIndex != -1) {
            // Use the indentation of the </application> line, or 4 spaces
            val lastLineBreak = content.lastIndexOf('\n', applicationEndIndex)
            // Each space or tab before </application> counts as one column, and the indent is
            // rebuilt with spaces. For example "    </application>" puts the new activity at 8
            // spaces. 4 is used when there is no newline before the tag.
            val indent = if (lastLineBreak != -1) {
                var c = 0
                var j = lastLineBreak + 1
                while (j < applicationEndIndex && (content[j] == ' ' || content[j] == '\t')) {
                    c++
                    j++
                }
                c
            } else {
                4
            }
            val childIndent = " ".repeat(indent + 4)
            // The trailing newline and indent restore the position of </application> after the
            // inserted element.
            val activityElement = if (launcher) {
                "\n$childIndent<activity android:name=\".$activityName\" android:exported=\"true\">\n$childIndent    <intent-filter>\n" +
                    "$childIndent        <action android:name=\"android.intent.action.MAIN\" />\n$childIndent        <category android:name=\"android.intent.category.LAUNCHER\" />\n" +
                    "$childIndent    </intent-filter>\n$childIndent</activity>\n${" ".repeat(indent)}"
            } else {
                "\n$childIndent<activity android:name=\".$activityName\" android:exported=\"false\" />\n${" ".repeat(indent)}"
            }
            
            val before = content.substring(0, applicationEndIndex)
            val after = content.substring(applicationEndIndex)
            val newContent = before + activityElement + after
            
            Files.writeString(manifestFile, newContent)
            println("Registered $activityName in AndroidManifest.xml")
            filesModified.add(manifestFile.toString())
        } else {
            println("Warning: Could not find </application> tag in Manifest to register $activityName.")
        }
    }

    /**
     * Prints created files in the order they were added and modified files with repeats removed,
     * with blank lines between non-empty sections and the required actions last.
     */
    private fun printSummary(
        filesCreated: List<String>,
        filesModified: List<String>,
        actionsRequired: List<String>
    ) {
        println("\nContainer added successfully!")
        println("----------------------------------------------------------------")
        if (filesCreated.isNotEmpty()) {
            println("Files Created:")
            for (f in filesCreated) {
                println("  - $f")
            }
        }
        if (filesModified.isNotEmpty()) {
            if (filesCreated.isNotEmpty()) println()
            println("Files Modified:")
            for (f in filesModified.distinct()) {
                println("  - $f")
            }
        }
        if (actionsRequired.isNotEmpty()) {
            println()
            println("Action Required:")
            for (a in actionsRequired) {
                println("  ! $a")
            }
        }
        println("----------------------------------------------------------------")
    }
}

/** Replaces the first match of [head], which ends at a block's opening brace, through that block's matching closing brace. */
internal fun replaceBlock(content: String, head: Regex, replacement: String): String {
    // No match leaves the content unchanged. The match must end at the block's opening '{', so the
    // count starts at 1.
    val match = head.find(content) ?: return content
    var openBraces = 1
    // Counts raw brace characters after the opening brace. When the count returns to 0, the text
    // from the match start through that '}' is replaced.
    for (i in match.range.last + 1 until content.length) {
        if (content[i] == '{') openBraces++
        if (content[i] == '}') {
            openBraces--
            if (openBraces == 0) return content.replaceRange(match.range.first, i + 1, replacement)
        }
    }
    // Unbalanced braces also return the content unchanged, so the caller's write keeps the
    // original block.
    return content
}
