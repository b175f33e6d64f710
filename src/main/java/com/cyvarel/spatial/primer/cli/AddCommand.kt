/*
 * Implements the add subcommand, which extends an existing project in one of two ways chosen by
 * the positional type argument. For editor, it resolves library and SDK versions and derives a
 * template version from the SDK version. It makes sure local templates exist, downloading them
 * unless offline, then validates the SDK type and template mode. It collects bundle, module and
 * package names from options or prompts and hands everything to ProjectInitializer. For container,
 * it finds the Android application module and its source package and checks Main.kt for clashes,
 * then edits the manifest, writes a composable file, updates or creates Main.kt and wires
 * launch(::mainApp) into the Application class; every project edit reads a whole file into memory
 * and rewrites it with text search and regex.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.init.ProjectInitializer
import com.cyvarel.spatial.primer.cli.init.TemplateRepository
import com.cyvarel.spatial.primer.cli.metadata.DependencyEmitter
import com.cyvarel.spatial.primer.cli.metadata.MetadataLoader
import com.cyvarel.spatial.primer.cli.metadata.ResolveInput
import com.cyvarel.spatial.primer.cli.metadata.VersionResolver
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.template.TemplateManager
import com.cyvarel.spatial.primer.cli.template.TemplateVersionResolver
import com.cyvarel.spatial.primer.cli.ui.Banner
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.streams.asSequence
import kotlinx.serialization.json.Json

/**
 * Clikt command with two paths that share the option set. Most options only affect the editor
 * path. The container path reads only --dir, --name and --force, and prompts for everything else.
 */
class AddCommand : CliktCommand(
    name = "add",
    help = "Add an editor module or UI container to an existing project"
) {
    /**
     * Matched case-insensitively in run(), so "Editor" and "CONTAINER" are accepted; any other
     * value ends in a UsageError.
     */
    private val typeStr by argument(name = "type", help = "Type of component to add (editor/container)")
    
    /**
     * Clikt rejects a path that is an existing regular file. When the option is omitted, the
     * working directory is used, and both paths resolve every project file relative to it.
     */
    private val dir by option("--dir", help = "Project directory (must be an existing project)")
        .path(canBeFile = false, canBeDir = true)
        .default(Path.of("."))

    // Common Options
    private val nameOption by option("--name", help = "Bundle name (e.g. MapleAsset)")
    /**
     * When set, the package prompt is skipped; otherwise the default offered is derived from the
     * module name.
     */
    private val pkgOption by option("--package", help = "Package name, e.g. com.example.module")
    /**
     * Checked against the SDK types found in the template version, with "primer" and "spatial"
     * accepted even when that list lacks them.
     */
    private val sdkType by option("--sdk-type", help = "SDK type (primer/spatial) (default: primer)").default("primer")
    /**
     * Used only if it is one of the templates valid for the SDK type, or equals the computed
     * default; any other value leads to the selection prompt.
     */
    private val templateModeOption by option("--template", help = "Template mode (planar/volumetric/stage)")
    
    // Editor Specific Options
    private val moduleNameOption by option("--module-name", help = "Module directory name (default: kebab-case of bundle name)")
    /**
     * Paired with --no-use-plugin and defaulting to true; --manual-deps overrides it in run().
     */
    private val usePlugin by option("--use-plugin", help = "Use com.cyvarel.spatial.primer.plugin (default: true)")
        .flag("--no-use-plugin", default = true)

    /**
     * When set, the plugin is turned off and the emitted Gradle snippet is passed to the
     * initializer instead of null.
     */
    private val manualDeps by option("--manual-deps", help = "Do not use plugin; emit manual deps (primer + bom + sdk deps)").flag(default = false)
    /**
     * Null when not given; both versions go into ResolveInput together with the compatibility
     * data.
     */
    private val primerVersion by option("--primer", help = "Primer library version (optional)")
    private val sdkVersion by option("--sdk", help = "Spatial SDK BOM version (optional)")
    /**
     * Forwarded unchanged to ProjectInitializer.init; the default version is fixed text, not
     * resolved from metadata.
     */
    private val primerPluginVersion by option("--primer-plugin", help = "Primer Gradle plugin version (default: 0.0.2-alpha.3)").default("0.0.2-alpha.3")
    /**
     * Also suppresses the template download in run() and is forwarded to the initializer.
     */
    private val offline by option("--offline", help = "Offline mode: do not download Gradle distribution").flag(default = false)

    /**
     * Read only by the container path, where it skips both overwrite prompts and keeps both
     * overwrite choices at true.
     */
    private val force by option("--force", help = "Skip confirmation").flag(default = false)

    /**
     * Inserts a hyphen only where a lowercase letter is followed by a run of capitals, then
     * lowercases everything. For example, "MapleAsset" becomes "Maple-Asset" and then
     * "maple-asset", and "MyXMLFile" becomes "my-xmlfile", because the whole capital run counts as
     * one word.
     */
    private fun toKebabCase(value: String): String {
        return value.replace(Regex("([a-z])([A-Z]+)"), "$1-$2").lowercase()
    }

    /**
     * The type argument is parsed first, and container input branches off before any metadata
     * loading or template work. The editor path then checks templates and names before it touches
     * the target directory, so a bad SDK type or template mode fails without changes to the
     * project.
     */
    override fun run() {
        // As declared, AddCommand does not implement JsonOutput. In JSON mode it therefore only
        // echoes the text from unsupportedJsonOutput() and returns without doing any work.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }
        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }
        // Type is positional argument
        val type = when (typeStr.lowercase()) {
            "editor" -> AddTarget.editor
            "container" -> AddTarget.container
            else -> throw UsageError("Invalid type: $typeStr. Must be 'editor' or 'container'.")
        }

        // The container path ignores version, template and SDK options entirely and returns
        // straight after runAddContainer.
        if (type == AddTarget.container) {
            runAddContainer()
            return
        }

        println("Interactive mode: Adding a new Module...")

        // Initialize required components
        val json = Json { ignoreUnknownKeys = true }
        // The Json instance ignores unknown keys so metadata files with extra fields still decode.
        // Both loads pass null as their argument, and their results feed the resolver, the emitter
        // and the initializer.
        val loader = MetadataLoader(json)
        val compatibility = loader.loadCompatibility(null)
        val sdkDeps = loader.loadSdkDependencies(null)
        val resolver = VersionResolver()
        val emitter = DependencyEmitter()
        val initializer = ProjectInitializer()
        
        // Resolve versions
        val resolveInput = ResolveInput(primerVersion, sdkVersion)
        // Only the resolved part of the result is kept; its primer and Spatial SDK versions are
        // used for the template version, the emitted dependencies and the summary.
        val resolved = resolver.resolve(resolveInput, compatibility).resolved
        
        // Determine local template version from Spatial SDK version
        val templateVersion = TemplateVersionResolver.fromSpatialSdkVersion(
            resolved.spatialSDKVersion
        )

        // Download templates if they are not available locally (country code is fixed to "cn")
        if (!TemplateManager.isTemplateAvailableLocally(templateVersion)) {
            // The download is attempted only when templates are missing locally and offline mode
            // is off. A failed download or offline mode only prints a warning to stderr, and
            // execution continues.
            if (!offline) {
                println("Local templates not found for version $templateVersion. Starting download...")
                val success = TemplateManager.downloadAndExtractTemplates("cn", templateVersion)
                if (!success) {
                    System.err.println("Warning: Failed to download templates. Continuing with fallback options if available.")
                }
            } else {
                System.err.println("Warning: Local templates not found and offline mode is enabled. Continuing with fallback options if available.")
            }
        }

        // Validate SDK type against the available template SDK types; "primer" and "spatial" are always accepted
        val availableSdkTypes = TemplateRepository.getAvailableSdkTypes(templateVersion)
        
        // Even when the template metadata lists neither name, "primer" and "spatial" still pass,
        // so the templates for them may be an empty list further down.
        if (sdkType !in availableSdkTypes && sdkType != "primer" && sdkType != "spatial") {
             throw UsageError("Invalid SDK type: $sdkType. Available types: ${availableSdkTypes.joinToString(", ")}")
        }
        
        // Get valid templates based on SDK type
        val validTemplates = TemplateRepository.getTemplatesForSdk(sdkType, templateVersion)
        
        // Picks "planar" when the SDK offers it, otherwise the first valid template, and falls
        // back to "planar" when the list is empty. For example, ["volumetric", "stage"] gives
        // "volumetric".
        val defaultTemplate = if ("planar" in validTemplates) "planar" else validTemplates.firstOrNull() ?: "planar"
        
        // A supplied --template is used directly only when it is valid or equals the default.
        // Otherwise a list selection is prompted, offering ["planar"] when nothing is valid, and a
        // null text answer inside the selector falls back to the default.
        val templateMode = (if (templateModeOption != null && (templateModeOption in validTemplates || templateModeOption == defaultTemplate)) {
             templateModeOption
        } else {
             PromptUtils.promptListSelection("Template mode", if (validTemplates.isNotEmpty()) validTemplates else listOf("planar"), defaultTemplate, templateModeOption) { t, d -> 
                 PromptUtils.promptText(t, d) ?: defaultTemplate
             }
        })!!
        
        // Final validation of selected template
        if (!TemplateRepository.isValid(sdkType, templateMode, templateVersion)) {
             // This second check uses TemplateRepository.isValid, so a value taken from the prompt
             // or the fallback "planar" is still rejected if the repository does not accept it for
             // this SDK type and template version.
             throw UsageError("Invalid template '$templateMode' for SDK '$sdkType'. Available templates: ${validTemplates.joinToString(", ")}")
        }

        // 1. Check if directory exists and is not empty
        if (!dir.exists() || !dir.isDirectory()) {
            // The add command never creates the target directory; it must already exist as a
            // directory.
            throw UsageError("Target directory does not exist or is not a directory.")
        }

        // An empty directory is refused, and the message points to project init instead.
        if (dir.listDirectoryEntries().isEmpty()) {
            throw UsageError("Target directory is empty. The 'add' command requires an existing project. Use 'project init' to create a new project.")
        }

        // 1.5 Warn if the directory does not look like a Gradle project root
        val settingsFile = dir.resolve("settings.gradle.kts")
        // Either the Kotlin DSL or the Groovy settings file counts. A missing one only prints a
        // warning, because module creation does not need it.
        val settingsFileGroovy = dir.resolve("settings.gradle")
        if (!settingsFile.exists() && !settingsFileGroovy.exists()) {
             // Only a warning: the module is still generated, but it may not be included in the
             // build.
             println("Warning: Current directory does not appear to be a project root (missing settings.gradle(.kts)). Module will be created but might not be linked.")
        }

        // 2. Ask for bundle name
        val bundleName = nameOption ?: PromptUtils.promptText("Bundle name (e.g. MapleAsset)")
            ?: throw UsageError("Bundle name is required")

        // 3. Ask for module name (default kebab case)
        val moduleName = moduleNameOption ?: 
            PromptUtils.promptText("Module directory name", toKebabCase(bundleName))
            ?: toKebabCase(bundleName)

        // 4. Ask for app package name (default com.cyvarel.spatial.{{module name without hyphen}})
        val defaultPkg = "com.cyvarel.spatial." + moduleName.replace("-", "").lowercase()
        // The default is built from the module name with hyphens removed and lowercased, so
        // "maple-asset" yields a package ending in ".mapleasset". A null answer with no option
        // aborts with a UsageError.
        val pkg = pkgOption ?: 
            PromptUtils.promptText("Package name", defaultPkg)
            ?: throw UsageError("Package name is required")

        // 5. Resolve dependency setup and print a summary
        val usePluginEffective = usePlugin && !manualDeps
        // Dependencies are always emitted, but the Gradle snippet is only passed on when
        // --manual-deps is set.
        val emitted = emitter.emit(resolved.primerVersion, resolved.spatialSDKVersion, sdkDeps)

        // Summary of the values that are about to be passed to ProjectInitializer, printed before
        // any files are written.
        println("----------------------------------------------------------------")
        println("Adding Module...")
        println("----------------------------------------------------------------")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")
        println("Bundle Name      : $bundleName")
        println("Module Name      : $moduleName")
        println("Package Name     : $pkg")
        println("SDK Type         : $sdkType")
        println("Template         : $templateMode")
        println("Template Version : $templateVersion")
        println("SDK Version      : ${resolved.spatialSDKVersion}")
        println("----------------------------------------------------------------")

        // The arguments are positional, so their order must match ProjectInitializer.init exactly;
        // bundleName appears twice, and several slots are given literal null or true.
        initializer.init(
            dir,
            bundleName,
            pkg,
            sdkType,
            templateMode,
            bundleName,
            moduleName,
            usePluginEffective,
            if (manualDeps) emitted.gradleKtsSnippet else null,
            resolved,
            sdkDeps,
            primerPluginVersion,
            null,
            offline,
            null,
            true,
            null,
            templateVersion
        )
        
        println("\nModule added successfully!")
    }

    /**
     * The order is fixed: first parse the type, then find the app module and package, then detect
     * collisions and ask about overwrites. After that come the manifest edit, the composable file
     * and Main.kt. Last is the Application class registration, which needs the mainApp that
     * Main.kt provides.
     */
    private fun runAddContainer() {
        println("Adding Container / Stage...")
        
        // 1. Type selection
        val ctTypeStr = PromptUtils.promptText("Select container type (DefaultWindowContainer, WindowContainer, DefaultStage, Stage)", "DefaultWindowContainer") ?: "DefaultWindowContainer"
        
        // Exact names and short aliases are matched first. Any other text is classified by whether
        // it contains "default" and "stage", ignoring case. For example, "my default stage" gives
        // DefaultStage, "customStageX" gives Stage, and "foo" gives WindowContainer.
        val ctType = when(ctTypeStr.lowercase()) {
            "defaultwindowcontainer", "defaultwindow" -> ContainerType.DefaultWindowContainer
            "windowcontainer", "window" -> ContainerType.WindowContainer
            "defaultstage" -> ContainerType.DefaultStage
            "stage", "customstage" -> ContainerType.Stage
            else -> {
                if (ctTypeStr.contains("default", true)) {
                     if (ctTypeStr.contains("stage", true)) ContainerType.DefaultStage else ContainerType.DefaultWindowContainer
                } else {
                     if (ctTypeStr.contains("stage", true)) ContainerType.Stage else ContainerType.WindowContainer
                }
            }
        }

        // The search runs over the whole tree below --dir and takes the first matching build file,
        // so a nested project could be picked up.
        val appModule = findAppModule(dir) ?: throw UsageError("Could not find an Android Application module in ${dir.toAbsolutePath()}")
        println("Found app module at: $appModule")

        // Find package name and src directory
        val (packageName, javaSrcDir) = findPackageAndSrcDir(appModule) ?: throw UsageError("Could not determine package name or source directory")

        // Main.kt always lives in the package source directory found above, whether or not it
        // exists yet.
        val mainFile = javaSrcDir.resolve("Main.kt")

        // Default containers default to the name "Main", custom ones to "MyContainer"; --name
        // overrides the prompt.
        val defaultName = if (ctType == ContainerType.DefaultWindowContainer || ctType == ContainerType.DefaultStage) "Main" else "MyContainer"
        val windowName = nameOption ?: PromptUtils.promptText("Container name (ID)", defaultName)
            ?: throw UsageError("Name is required")

        // Composable name: window name parts joined in PascalCase; 'Main' would clash with Main.kt, so it gets a suffix
        val functionName = windowName.split("-", "_", " ").joinToString("") { 
            // Splits on hyphens, underscores and spaces and capitalises the first letter of each
            // part. For example, "my-window" becomes "MyWindow". Empty parts stay empty, and a
            // result of "Main" becomes "MainComponent" so the generated file does not replace
            // Main.kt.
            if (it.isNotEmpty()) (if (it[0].isLowerCase()) it[0].titlecase(Locale.getDefault()) else it[0].toString()) + it.substring(1) else it 
        }.let { if (it == "Main") "MainComponent" else it }
        
        // The composable file name follows the function name, so "my_window" is written to
        // MyWindow.kt next to Main.kt.
        val destFile = javaSrcDir.resolve("$functionName.kt")
        
        // Collision check: same ID, existing composable file, or an existing default container
        var collision = Files.exists(destFile)
        // With no Main.kt, only an existing composable file can cause a collision.
        if (Files.exists(mainFile)) {
             val mainContent = Files.readString(mainFile)
             // Validation: ID check
             if (mainContent.contains("id = \"$windowName\"") || mainContent.contains("id=\"$windowName\"") || Files.exists(destFile)) {
                 collision = true
             }
             // Validation: Default container check
             val hasDefaultWindow = mainContent.contains("DefaultWindowContainer")
             // These are substring checks, so imports also count. A Main.kt written by
             // updateOrCreateMainKt imports both names, so adding either default type to it is
             // always reported as a collision.
             val hasDefaultStage = mainContent.contains("DefaultStage")
             if ((ctType == ContainerType.DefaultWindowContainer || ctType == ContainerType.DefaultStage)) {
                 if (hasDefaultWindow || hasDefaultStage) collision = true
             }
        }
        
        // Both choices start as true, so without a collision, or with --force, everything is
        // written.
        var overwriteDecl = true
        var overwriteUi = true
        
        if (collision) {
             if (!force) {
                 println("Collision detected. A container with the same name or type already exists.")
                 // Use simple prompts for overwrite
                 val confirmDecl = PromptUtils.promptText("Do you want to overwrite the container declaration (`Main.kt` & `AndroidManifest.xml`)? (y/N)", "N")
                 // Only "y" in any case confirms; a null answer or anything else counts as no.
                 overwriteDecl = confirmDecl?.lowercase() == "y"
                 
                 val confirmUi = PromptUtils.promptText("Do you want to overwrite the container UI composable file? (y/N)", "N")
                 overwriteUi = confirmUi?.lowercase() == "y"
                 
                 // Declining both ends the command before any file is changed; declining one still
                 // performs the other.
                 if (!overwriteDecl && !overwriteUi) {
                     println("Operation cancelled.")
                     return
                 }
             } else {
                 println("Force overwrite enabled. Proceeding to overwrite both declaration and UI.")
             }
        }
        
        // The manifest is edited only for the two default types, and before the UI file is
        // written. A missing manifest therefore throws before any file has changed.
        if (overwriteDecl) {
            // Manifest Injection for DefaultWindowContainer / DefaultStage
            if (ctType == ContainerType.DefaultWindowContainer || ctType == ContainerType.DefaultStage) {
                 val manifestFile = appModule.resolve("src/main/AndroidManifest.xml")
                 if (Files.exists(manifestFile)) {
                      injectContainerMetaData(manifestFile, windowName, ctType)
                 } else {
                      throw UsageError("AndroidManifest.xml not found at $manifestFile")
                 }
            }
        }

        // 5. Generate UI
        val editorSceneFile = findEditorAssetScene(dir)
        val sceneContentCode = if (editorSceneFile != null) {
            // The scene name is the file name without its ".usda" suffix. It appears only in the
            // generated comment lines and in the loading text.
            val sceneName = editorSceneFile.fileName.toString().removeSuffix(".usda")
            """
            // Loaded from ${editorSceneFile}
            var entity by remember { mutableStateOf<Entity?>(null) }
            LaunchedEffect(Unit) {
                // TODO: Load scene properly. If "disable bundle" means using raw asset:
                // entity = Entity.fromAsset("$sceneName.usda")
                // Placeholder:
                // entity = Entity.fromBundle("$sceneName", "Main.bundle")
            }
            if (entity != null) {
                SceneModelView(entity = entity!!, modifier = Modifier.fillMaxSize())
            } else {
                Text("Loading Scene: $sceneName", modifier = Modifier.align(Alignment.Center))
            }
            """.trimIndent()
        } else {
            """
            Text(text = "Hello ${windowName}!", modifier = Modifier.align(Alignment.Center))
            """.trimIndent()
        }
        
        // The body is indented by eight spaces to sit inside Box. The template's own lines start
        // at column zero, so trimIndent only drops the blank first and last lines.
        if (overwriteUi) {
            val uiContent = """
package $packageName

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.cyvarel.spatial.ui.design.Text
import com.cyvarel.spatial.core.ecs.Entity
import com.cyvarel.spatial.primer.ui.SceneModelView
import com.cyvarel.spatial.primer.entity.fromBundle
import com.cyvarel.spatial.primer.entity.fromAsset

@Composable
fun $functionName(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize()) {
${sceneContentCode.prependIndent("        ")}
    }
}
""".trimIndent()
        
            // TRUNCATE_EXISTING ensures that an overwritten, longer file does not keep trailing
            // bytes of its old content.
            Files.writeString(destFile, uiContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
            println("Created/Updated Composable at: $destFile")
        }
        
        // Runs only when the declaration overwrite is accepted. Main.kt is written first, and the
        // Application class is then pointed at its mainApp.
        if (overwriteDecl) {
            // 6. Update Main.kt and register mainApp in the Application class
            updateOrCreateMainKt(mainFile, packageName, functionName, ctType, windowName)
            registerMainAppInApplication(appModule, packageName)
        }
    }

    /**
     * Walks every file below root, including build output directories, and reads each build.gradle
     * or build.gradle.kts in full. The first whose text contains an application plugin id or
     * applicationId wins, and its parent directory is returned; use closes the walk stream.
     */
    private fun findAppModule(root: Path): Path? {
        // Search for build.gradle(.kts) with 'com.android.application' plugin
        return Files.walk(root).use { walk ->
            walk.filter { it.fileName.toString() == "build.gradle.kts" || it.fileName.toString() == "build.gradle" }
                .filter { file -> 
                    val content = Files.readString(file)
                    content.contains("com.android.application") || content.contains("applicationId") || content.contains("android.application")
                }
                .map { it.parent }
                .findFirst().orElse(null)
        }
    }

    /**
     * The package comes from the manifest's package attribute and otherwise from namespace in
     * build.gradle.kts; a Groovy build file is not consulted. Returns null when neither is found.
     */
    private fun findPackageAndSrcDir(appModule: Path): Pair<String, Path>? {
        // Check AndroidManifest first
        val manifest = appModule.resolve("src/main/AndroidManifest.xml")
        var pkg: String? = null
        if (Files.exists(manifest)) {
            val content = Files.readString(manifest)
            val regex = """package="([^"]+)"""".toRegex()
            pkg = regex.find(content)?.groupValues?.get(1)
        }
        
        if (pkg == null) {
            // Check build.gradle.kts namespace
             val gradle = appModule.resolve("build.gradle.kts")
             if (Files.exists(gradle)) {
                 val content = Files.readString(gradle)
                 val regex = """namespace\s*=\s*"([^"]+)"""".toRegex()
                  pkg = regex.find(content)?.groupValues?.get(1)
             }
        }
        
        if (pkg == null) return null
        
        // A package such as "com.example.app" maps to src/main/java/com/example/app.
        val javaSrc = appModule.resolve("src/main/java").resolve(pkg.replace('.', '/'))
        if (!Files.exists(javaSrc)) {
            val kotlinSrc = appModule.resolve("src/main/kotlin").resolve(pkg.replace('.', '/'))
            // The Kotlin root is chosen only when the Java package directory is missing and the
            // Kotlin one already exists.
            if (Files.exists(kotlinSrc)) return pkg to kotlinSrc
        }
        // Default to the java source root, creating it if needed
        Files.createDirectories(javaSrc)
        // When neither directory exists, the Java one is created so later writes of Main.kt and
        // the composable succeed.
        return pkg to javaSrc
    }

    /**
     * Either inserts a block of meta-data elements into the launcher activity or, if the id key
     * already appears anywhere in the manifest, changes only that id's value. This lets a renamed
     * default container update its id without duplicating the block.
     */
    private fun injectContainerMetaData(manifestFile: Path, id: String, type: ContainerType) {
        val content = Files.readString(manifestFile)
        
        // Heuristic: find the <activity ...> that contains the LAUNCHER category
        val activityRegex = """(<activity[^>]*android:name="([^"]+)"[^>]*>.*?)((?:<intent-filter>.*?<category\s+android:name="android\.intent\.category\.LAUNCHER"\s*/>.*?</intent-filter>)|(?:<category\s+android:name="android\.intent\.category\.LAUNCHER"\s*/>))""".toRegex(RegexOption.DOT_MATCHES_ALL)
        
        // The regex needs an activity start tag with android:name followed lazily by a
        // self-closing LAUNCHER category, either inside a bare intent-filter element or on its
        // own. DOT_MATCHES_ALL lets it cross lines.
        val match = activityRegex.find(content)
        if (match != null) {
             // Insert meta-data before the first "</activity>" after the match end
             val closeTag = "</activity>"
             // The search starts at the end of the match, so the block goes before the first
             // closing activity tag after the LAUNCHER category.
             val closeIdx = content.indexOf(closeTag, match.range.last)
             
             if (closeIdx != -1) {
                 // The window and stage blocks carry fixed values, including a 1080x640 dp default
                 // size for the window, and only the id is taken from the argument. The leading
                 // blank line in each block starts the inserted comment on a new line.
                 val metaDataSnippet = if (type == ContainerType.DefaultWindowContainer) {
                     """
                    
            <!-- Planar DefaultWindowContainer Configuration -->
            <meta-data android:name="pico.spatial.windowcontainer.id" android:value="$id"/>
            <meta-data android:name="pico.spatial.windowcontainer.style" android:value="1" />
            <meta-data android:name="pico.spatial.windowcontainer.defaultsize" android:value="1080x640" />
            <meta-data android:name="pico.spatial.windowcontainer.defaultsize.unit" android:value="dp" />
            <meta-data android:name="pico.spatial.windowcontainer.resizetype" android:value="1" />
            <meta-data android:name="pico.spatial.windowcontainer.resizerestriction" android:value="0" />
            <meta-data android:name="pico.spatial.windowcontainer.worldscaletype" android:value="1" />
            <meta-data android:name="pico.spatial.windowcontainer.captionbar" android:value="0" />
            <meta-data android:name="pico.spatial.windowcontainer.materialbackground" android:value="1"/>
                    """.trimIndent()
                 } else {
                     """
                    
            <!-- DefaultStage Configuration -->
            <meta-data android:name="pico.spatial.stage.id" android:value="$id" />
            <meta-data android:name="pico.spatial.stage.style" android:value="3" />
            <meta-data android:name="pico.spatial.stage.immersion" android:value="100" />
            <meta-data android:name="pico.spatial.stage.immersion_min" android:value="100" />
            <meta-data android:name="pico.spatial.stage.immersion_max" android:value="100" />
                    """.trimIndent()
                 }
                 
                 // Check if already exists to avoid duplication
                 val idKey = if (type == ContainerType.DefaultWindowContainer) "pico.spatial.windowcontainer.id" else "pico.spatial.stage.id"
                 // The check covers the whole manifest, not only the launcher activity, so any
                 // existing id key blocks a second insertion.
                 if (!content.contains(idKey)) {
                     val newContent = content.substring(0, closeIdx) + metaDataSnippet + content.substring(closeIdx)
                     Files.writeString(manifestFile, newContent)
                     println("Injected metadata into Manifest.")
                 } else {
                     // Already configured: set the (possibly renamed) container id
                     Files.writeString(manifestFile, Regex("(\"${Regex.escape(idKey)}\"\\s+android:value=\")[^\"]*").replaceFirst(content, "\$1${Regex.escapeReplacement(id)}"))
                     println("Metadata for $idKey already exists, set its value to $id.")
                 }
             } else {
                 // Both failure cases only print a message; the command carries on writing the UI
                 // and Main.kt.
                 println("Could not find closing </activity> tag.")
             }
        } else {
             println("Could not find Launcher Activity in Manifest.")
        }
    }

    /**
     * Files.walk order decides which scene file counts as first when several match; use closes the
     * stream.
     */
    private fun findEditorAssetScene(root: Path): Path? {
        // Look for .usda file containing the typical editor path
        return Files.walk(root).use { walk ->
            walk.filter { it.isRegularFile() && it.extension == "usda" }
                .filter { it.toString().contains("Sources/Scenes") } // Editor metadata check
                .findFirst().orElse(null)
        }
    }

    /**
     * Builds the block for the chosen container type and either writes a new Main.kt whose mainApp
     * wraps it, or replaces or appends that block in an existing Main.kt. Only the custom types
     * put the id argument into the code; the default blocks rely on the manifest metadata.
     */
    private fun updateOrCreateMainKt(file: Path, packageName: String, componentName: String, type: ContainerType, id: String) {
         val definition = when(type) {
             ContainerType.DefaultWindowContainer -> """
                DefaultWindowContainer {
                    ${componentName}()
                }
            """.trimIndent()
             ContainerType.WindowContainer -> {
                 """
                WindowContainer(
                    id = "$id",
                    defaultSize = WindowContainerSize(width = 1080.dp, height = 640.dp)
                ) {
                    ${componentName}()
                }
            """.trimIndent()
             }
             ContainerType.DefaultStage -> """
                DefaultStage {
                    ${componentName}()
                }
            """.trimIndent()
             ContainerType.Stage -> {
                 """
                Stage(id = "$id") {
                    ${componentName}()
                }
            """.trimIndent()
             }
        }
        
        // A new Main.kt imports all five DSL names whatever type is added, and its body is
        // indented four spaces inside with(scope).
        if (!Files.exists(file)) {
             val content = """
package $packageName

import androidx.compose.ui.unit.dp
import com.cyvarel.spatial.ui.foundation.dsl.DefaultWindowContainer
import com.cyvarel.spatial.ui.foundation.dsl.WindowContainer
import com.cyvarel.spatial.ui.foundation.dsl.WindowContainerSize
import com.cyvarel.spatial.ui.foundation.dsl.DefaultStage
import com.cyvarel.spatial.ui.foundation.dsl.Stage
import com.cyvarel.spatial.ui.foundation.dsl.SpatialAppScope

fun mainApp(scope: SpatialAppScope) = with(scope) {
${definition.prependIndent("    ")}
}
""".trimIndent()
            Files.writeString(file, content)
            println("Created Main.kt at $file")
        } else {
            // Edit content
            val content = Files.readString(file)
            // An existing Main.kt without a mainApp function is left untouched, but the
            // Application class is still registered afterwards.
            if (!content.contains("fun mainApp")) {
                 println("Main.kt exists but does not contain mainApp function.")
                 return
            }

            // Fallback insertion point: before the last closing brace of the file
            val lastBrace = content.lastIndexOf('}')
            if (lastBrace == -1) {
                println("Could not find place to insert in Main.kt")
                return
            }
            
            var replaced = false
            val indentedDef = definition.prependIndent("    ")
            
            // Replace an existing block of the same kind (matched by ID for custom containers)
            val newContent = if (type == ContainerType.DefaultWindowContainer || type == ContainerType.DefaultStage) {
                 // A DefaultWindowContainer header is tested first. Adding either default type
                 // replaces whichever default block exists, preferring the window block when both
                 // exist.
                 val defDefault = """(?m)^\s*DefaultWindowContainer\s*\{""".toRegex()
                 val defStage = """(?m)^\s*DefaultStage\s*\{""".toRegex()
                 if (defDefault.containsMatchIn(content)) {
                     replaced = true
                     replaceBlock(content, defDefault, indentedDef)
                 } else if (defStage.containsMatchIn(content)) {
                     replaced = true
                     replaceBlock(content, defStage, indentedDef)
                 } else {
                     content
                 }
            } else if (type == ContainerType.WindowContainer) {
                 // Matches a header line that starts with WindowContainer, so
                 // DefaultWindowContainer lines are not matched. The id must appear before the
                 // first opening brace, and Regex.escape treats the id literally.
                 val defCustom = """(?m)^\s*WindowContainer\s*\([^{]*?id\s*=\s*"${Regex.escape(id)}"[\s\S]*?\)\s*\{""".toRegex()
                 if (defCustom.containsMatchIn(content)) {
                     replaced = true
                     replaceBlock(content, defCustom, indentedDef)
                 } else {
                     content
                 }
            } else {
                 // Same shape for custom stages; the line must start with Stage, so DefaultStage
                 // headers are skipped.
                 val defCustomStage = """(?m)^\s*Stage\s*\([^{]*?id\s*=\s*"${Regex.escape(id)}"[\s\S]*?\)\s*\{""".toRegex()
                 if (defCustomStage.containsMatchIn(content)) {
                     replaced = true
                     replaceBlock(content, defCustomStage, indentedDef)
                 } else {
                     content
                 }
            }
             
            // Without a matching block, the new definition is appended just before the last
            // closing brace, which is where a second container in the same file ends up.
            if (replaced) {
                Files.writeString(file, newContent)
            } else {
                val appendedContent = content.substring(0, lastBrace) + "\n" + indentedDef + "\n" + content.substring(lastBrace)
                Files.writeString(file, appendedContent)
            }
            println("Updated Main.kt")
        }
    }

    /**
     * If the manifest names an Application class, that class gets launch(::mainApp). Otherwise a
     * SpatialApplication class is generated and registered. With no manifest, nothing happens.
     */
    private fun registerMainAppInApplication(appModule: Path, packageName: String) {
        val manifestFile = appModule.resolve("src/main/AndroidManifest.xml")
        if (!Files.exists(manifestFile)) return
        
        val manifestContent = Files.readString(manifestFile)
        
        // Find application name
        val applicationRegex = """<application[^>]*android:name="([^"]+)"""".toRegex()
        val appNameMatch = applicationRegex.find(manifestContent)
        
        if (appNameMatch != null) {
            // Case 1: Application already exists - resolve and inject launch(::mainApp)
            val appClassName = appNameMatch.groupValues[1]
            // The manifest package attribute takes precedence; packageName is only a fallback, and
            // it may itself come from the Gradle namespace.
            val manifestPackageName = getManifestPackageName(manifestFile) ?: packageName
            
            // With manifest package "com.x": ".App" gives "com.x.App", "org.y.App" stays
            // unchanged, and "App" gives "com.x.App". An empty manifest package leaves a bare name
            // as it is.
            val fullAppPath = when {
                appClassName.startsWith(".") -> "$manifestPackageName$appClassName"
                appClassName.contains(".") -> appClassName
                manifestPackageName.isNotEmpty() -> "$manifestPackageName.$appClassName"
                else -> appClassName
            }
            
            // packageName is the package of Main.kt, needed to decide whether the Application file
            // must import mainApp.
            resolveAndInjectApplication(appModule, packageName, fullAppPath)
        } else {
            // Case 2: No Application class - create SpatialApplication.kt and register in Manifest
             val manifestPackageName = getManifestPackageName(manifestFile) ?: packageName
             
             // The class is created in the manifest package so that the relative name
             // ".SpatialApplication" written into the manifest resolves to it.
             createAndRegisterApplication(appModule, manifestPackageName, packageName, manifestFile, manifestContent)
        }
    }
    
    private fun getManifestPackageName(manifestFile: Path): String? {
        if (!Files.exists(manifestFile)) return null
        val content = Files.readString(manifestFile)
        val packageRegex = """package="([^"]+)"""".toRegex()
        return packageRegex.find(content)?.groupValues?.get(1)
    }

    /**
     * Splits the class name at its last dot. In src/main/java and then src/main/kotlin, it looks
     * for ClassName.kt in the package directory, then any .kt file there declaring the class. The
     * first hit wins; other cases only print a warning.
     */
    private fun resolveAndInjectApplication(appModule: Path, mainAppPackage: String, fullClassName: String) {
        // Look for PACKAGE_PATH/ClassName.kt under src/main/java and src/main/kotlin,
        // otherwise for any .kt file in the package declaring the class
        val (appPackage, appClass) = if (fullClassName.contains(".")) {
            val idx = fullClassName.lastIndexOf('.')
            // "com.x.App" splits into "com.x" and "App"; a bare name gets an empty package, so the
            // source roots themselves are searched.
            fullClassName.substring(0, idx) to fullClassName.substring(idx + 1)
        } else {
            "" to fullClassName
        }
        
        // Potential source directories
        val javaDir = appModule.resolve("src/main/java")
        val kotlinDir = appModule.resolve("src/main/kotlin")
        val pkgPath = appPackage.replace('.', '/')
        
        var applicationFile: Path? = null
        for (srcDir in listOf(javaDir, kotlinDir)) {
            val packageDir = srcDir.resolve(pkgPath)
            if (!Files.exists(packageDir)) continue
            val candidate = packageDir.resolve("$appClass.kt")
            if (Files.exists(candidate)) {
                applicationFile = candidate
                break
            }
            val found = Files.list(packageDir).use { files ->
                files.asSequence()
                    .filter { it.extension == "kt" }
                    .filter { file ->
                        try {
                            val fileContent = Files.readString(file)
                            // Requires whitespace after "class" and a colon, brace or parenthesis
                            // after the name, so "class AppHelper" does not match "App". A file
                            // that cannot be read counts as no match.
                            val classRegex = Regex("class\\s+" + appClass + "\\s*[:\\{(]")
                            classRegex.containsMatchIn(fileContent)
                        } catch (e: Exception) {
                            false
                        }
                    }
                    .firstOrNull()
            }
            if (found != null) {
                applicationFile = found
                break
            }
        }
            
        if (applicationFile != null) {
            injectLaunchIntoApplication(applicationFile, mainAppPackage)
        } else {
            println("Warning: Could not find Application class source file for $fullClassName. Please manually add 'launch(::mainApp)' to your Application.onCreate().")
        }
    }

    /**
     * Returns early when launch(::mainApp) is already present, so running add again does not add a
     * second call. Otherwise it adds missing imports, then puts the call at the end of onCreate or
     * creates an onCreate override; the file is written only if one of those insertions succeeds.
     */
    private fun injectLaunchIntoApplication(file: Path, mainAppPackage: String) {
        val content = Files.readString(file)
        if (content.contains("launch(::mainApp)")) {
            println("Application class already contains launch(::mainApp).")
            return
        }
        
        // 1. Add imports
        var newContent = content
        
        val packageRegex = """package\s+([\w\.]+)""".toRegex()
        val packageMatch = packageRegex.find(content)
        val filePackage = packageMatch?.groupValues?.get(1)
        
        val importsToAdd = StringBuilder()
        if (!content.contains("com.cyvarel.spatial.ui.foundation.dsl.launch")) {
             importsToAdd.append("import com.cyvarel.spatial.ui.foundation.dsl.launch\n")
        }
        
        // mainApp needs an import only when the Application file's package differs from Main.kt's;
        // a file without a package declaration always gets it.
        if (filePackage != mainAppPackage) {
             if (!content.contains("import $mainAppPackage.mainApp")) {
                 importsToAdd.append("import $mainAppPackage.mainApp\n")
             }
        }
        
        if (importsToAdd.isNotEmpty()) {
             if (packageMatch != null) {
                 // Imports go directly after the package name, preceded by a blank line. For
                 // example, "package com.x" becomes "package com.x", a blank line, then the import
                 // lines.
                 newContent = newContent.replaceRange(packageMatch.range.last + 1, packageMatch.range.last + 1, "\n\n" + importsToAdd.toString())
             } else {
                 newContent = importsToAdd.toString() + "\n" + newContent
             }
        }

        // 2. Inject launch(::mainApp)
        if (newContent.contains("fun onCreate()")) {
            // Find onCreate block
            val onCreateRegex = """fun\s+onCreate\(\)\s*\{""".toRegex()
            val match = onCreateRegex.find(newContent)
            if (match != null) {
                // Brace counting starts at 1 just after onCreate's opening brace. Each "{" adds
                // one and each "}" subtracts one, and the brace that brings the count to zero
                // closes the method. For example, "{ a(); if (b) { c() } }" ends at the last
                // brace.
                val insertionIndex = match.range.last + 1
                 // Count braces to find the closing brace of onCreate()
                 var count = 1
                 var currentIdx = insertionIndex
                 var endOfMethod = -1
                 while (currentIdx < newContent.length) {
                     if (newContent[currentIdx] == '{') count++
                     else if (newContent[currentIdx] == '}') {
                         count--
                         if (count == 0) {
                             endOfMethod = currentIdx
                             break
                         }
                     }
                     currentIdx++
                 }
                 
                 if (endOfMethod != -1) {
                     // Inserted before the closing brace, so launch runs after everything already
                     // in onCreate, including super.onCreate().
                     val insertion = "\n        launch(::mainApp)\n    " 
                     // Insert before the closing brace found
                     newContent = newContent.substring(0, endOfMethod) + insertion + newContent.substring(endOfMethod)
                     Files.writeString(file, newContent)
                     println("Injected launch(::mainApp) into Application class.")
                 } else {
                     println("Warning: Could not find closing brace of onCreate(). Please manually add 'launch(::mainApp)'.")
                 }
            }
        } else {
            // No onCreate(): add an override at the start of the class body
            val classRegex = """class\s+\w+\s*(?::\s*[\w\(\)\s,]+)?\s*\{""".toRegex()
            // Takes the first class header in the file whose optional supertype list has only word
            // characters, parentheses, whitespace and commas. The override is inserted directly
            // after that header's opening brace.
            val match = classRegex.find(newContent)
            if (match != null) {
                 val insertionIndex = match.range.last + 1
                 val onCreateMethod = """
    override fun onCreate() {
        super.onCreate()
        launch(::mainApp)
    }
"""
                 newContent = newContent.substring(0, insertionIndex) + onCreateMethod + newContent.substring(insertionIndex)
                 Files.writeString(file, newContent)
                 println("Injected onCreate() with launch(::mainApp) into Application class.")
            } else {
                 println("Warning: Could not find class body to inject onCreate(). Please manually add 'launch(::mainApp)'.")
            }
        }
    }

    /**
     * Writes SpatialApplication.kt under src/main/java in the target package, replacing any
     * existing file of that name, then adds the relative android:name to the application tag.
     */
    private fun createAndRegisterApplication(appModule: Path, targetPackage: String, mainAppPackage: String, manifestFile: Path, manifestContent: String) {
        val targetDir = appModule.resolve("src/main/java").resolve(targetPackage.replace('.', '/'))
        Files.createDirectories(targetDir)
        
        val appFile = targetDir.resolve("SpatialApplication.kt")
        // The import line is needed only when Main.kt's package differs; otherwise the template
        // keeps an empty line in its place.
        val appImport = if (targetPackage != mainAppPackage) "import $mainAppPackage.mainApp\n" else ""
        
        val content = """
package $targetPackage

import android.app.Application
import com.cyvarel.spatial.ui.foundation.dsl.launch
${appImport}
class SpatialApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        launch(::mainApp)
    }
}
""".trimIndent()
        
        Files.writeString(appFile, content)
        println("Created SpatialApplication.kt at $appFile")
        
        // Register in Manifest
        // Find <application tag
        val applicationRegex = """<application""".toRegex()
        val match = applicationRegex.find(manifestContent)
        if (match != null) {
            val insertionIndex = match.range.last + 1
             // The attribute is inserted right after the text "<application", so the tag becomes
             // <application android:name=".SpatialApplication" followed by its original
             // attributes.
             val newManifestContent = manifestContent.substring(0, insertionIndex) + " android:name=\".SpatialApplication\"" + manifestContent.substring(insertionIndex)
             Files.writeString(manifestFile, newManifestContent)
             println("Registered SpatialApplication in AndroidManifest.xml")
        } else {
             println("Warning: Could not find <application> tag in Manifest to register SpatialApplication.")
        }
    }
}
