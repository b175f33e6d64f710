/*
 * Implements the "add" subcommand, which puts a new editor module inside an existing Gradle
 * project. run() works in a fixed order. It loads compatibility and SDK dependency metadata,
 * resolves library versions, and makes sure templates for the resolved SDK minor version exist,
 * downloading them unless offline. It then settles the SDK type and template mode, checks the
 * target directory, settles the bundle, module and package names, and handles an existing module
 * directory. Finally it passes every choice to ProjectInitializer, and any value the options leave
 * open is asked for through PromptUtils.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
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
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * Subcommand named "add"; its only state is the parsed option values below, each read during
 * run().
 */
class EditorModuleAddCommand : CliktCommand(
    help = "Add an editor module to an existing project",
    name = "add"
) {
    /**
     * Defaults to the working directory; the parser does not require it to exist (mustExist =
     * false), so run() checks that itself, after the template prompts.
     */
    private val dir by option("--dir", help = "Project directory (must be an existing project)")
        .path(mustExist = false, canBeFile = false, canBeDir = true)
        .default(Path.of("."))

    private val nameOption by option("--name", help = "Bundle name (e.g. MapleAsset)")

    private val pkgOption by option("--package", help = "Package name, e.g. com.example.module (default: com.cyvarel.spatial.<name-lowercase>)")

    /**
     * Used as given only if the resolved template version lists it as an available SDK type;
     * otherwise run() prompts and this value is passed as the prompt's current value.
     */
    private val sdkTypeOption by option("--sdk-type", help = "SDK type (spatial) (default: spatial)").default("spatial")
    /**
     * Accepts either a bare mode such as planar or a full name such as planar-editor; null leads
     * to a prompt.
     */
    private val templateModeOption by option("--template", help = "Template mode (planar/volumetric/stage) (default: planar)")

    private val moduleNameOption by option("--module-name", help = "Module directory name (default: editor-asset)")

    /**
     * This and the next flag decide effectiveUsePlugin in run(); if both are set, --use-plugin
     * wins.
     */
    private val usePluginOption by option("--use-plugin", help = "Use com.cyvarel.spatial.primer.plugin (default for primer sdk)", hidden = true).flag()

    private val noUsePluginOption by option("--no-use-plugin", help = "Do not use com.cyvarel.spatial.primer.plugin (default for spatial sdk)", hidden = true).flag()

    /**
     * Forces usePrimerPlugin off and makes run() pass the emitted Gradle Kotlin snippet to the
     * initializer.
     */
    private val manualDeps by option("--manual-deps", help = "Do not use plugin; emit manual deps (primer + bom + sdk deps)", hidden = true).flag()

    private val primerVersion by option("--primer", help = "Primer library version (optional)", hidden = true)

    private val sdkVersion by option("--sdk", help = "Spatial SDK BOM version (optional)")

    private val primerPluginVersion by option("--primer-plugin", help = "Primer Gradle plugin version (default: 0.0.2-alpha.3)", hidden = true).default("0.0.2-alpha.3")

    private val offline by option("--offline", help = "Offline mode: do not download Gradle distribution").flag()

    /**
     * Skips only the overwrite confirmation; the res3d cleanup for an existing module still runs.
     */
    private val forceOption by option("--force", help = "Force overwrite existing module without prompting").flag()

    /**
     * Inserts a hyphen between a lowercase letter and the uppercase run after it, then lowercases
     * all: "EditorAsset" becomes "Editor-Asset", then "editor-asset".
     */
    private fun String.toKebabCase(): String {
        return this.replace(Regex("([a-z])([A-Z]+)"), "$1-$2").lowercase()
    }

    override fun run() {
        // This class does not implement JsonOutput, so in JSON mode it prints the
        // unsupported-output message and returns before doing any work.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }

        println("Interactive mode: Adding a new Editor Module...")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")

        val json = Json { ignoreUnknownKeys = true }
        val loader = MetadataLoader(json)
        // Both loads get null; the compatibility data drives version resolution, and sdkDeps goes
        // to DependencyEmitter and ProjectInitializer.
        val compatibility = loader.loadCompatibility(null)
        val sdkDeps = loader.loadSdkDependencies(null)
        
        val resolver = VersionResolver()
        val input = ResolveInput(
            primerVersion = primerVersion,
            sdkVersion = sdkVersion
        )
        
        // Versions not given on the command line are left for the resolver to choose; only the
        // resolved record is used from here on.
        val resolved = resolver.resolve(input, compatibility).resolved

        // Check and download templates if necessary
        val actualSdkMinor = TemplateVersionResolver.fromSpatialSdkVersion(resolved.spatialSDKVersion)
        // A failed download or offline mode only prints a warning, so the run continues even
        // without local templates.
        if (!TemplateManager.isTemplateAvailableLocally(actualSdkMinor)) {
            if (!offline) {
                println("Local templates not found for version $actualSdkMinor. Starting download...")
                val success = TemplateManager.downloadAndExtractTemplates("cn", actualSdkMinor)
                if (!success) {
                    System.err.println("Warning: Failed to download templates. Continuing with fallback options if available.")
                }
            } else {
                System.err.println("Warning: Local templates not found and offline mode is enabled. Continuing with fallback options if available.")
            }
        }

        // Interactive: SDK Type
        val availableSdkTypes = TemplateRepository.getAvailableSdkTypes(actualSdkMinor).toList()
        // With the default "spatial", a prompt appears only when that type is unavailable or
        // another unlisted value was given; the prompt never offers "primer".
        val sdkType = if (availableSdkTypes.contains(sdkTypeOption)) {
            sdkTypeOption
        } else {
            PromptUtils.promptListSelection(
                "SDK type", 
                availableSdkTypes.filter { it != "primer" }, 
                "spatial", 
                sdkTypeOption
            ) { text, def -> PromptUtils.promptText(text, def) }
        }

        // Only templates ending in "-editor" count as modes; displayModes holds the same names
        // without that suffix for prompting.
        val availableModes = TemplateRepository.getTemplatesForSdk(sdkType, actualSdkMinor).filter { it.endsWith("-editor") }
        val displayModes = availableModes.map { it.removeSuffix("-editor") }
        
        // For example, --template planar becomes planar-editor when planar-editor is available; a
        // value already ending in "-editor", or an unknown one, passes through unchanged.
        val mappedTemplateModeOption = if (templateModeOption != null && !templateModeOption!!.endsWith("-editor") && displayModes.contains(templateModeOption!!)) {
            "$templateModeOption-editor"
        } else {
            templateModeOption
        }

        val defaultModeDisplay = if (mappedTemplateModeOption != null && availableModes.contains(mappedTemplateModeOption)) {
            mappedTemplateModeOption.removeSuffix("-editor")
        } else {
            displayModes.firstOrNull() ?: "planar"
        }
        // A valid option skips the prompt; otherwise the prompt defaults to the first available
        // mode, or "planar" if none exist, and a null answer falls back to that default.
        val templateModeDisplay = if (mappedTemplateModeOption != null && availableModes.contains(mappedTemplateModeOption)) {
            mappedTemplateModeOption.removeSuffix("-editor")
        } else {
            PromptUtils.promptListSelection(
                "Template mode",
                displayModes,
                defaultModeDisplay,
                mappedTemplateModeOption?.removeSuffix("-editor")
            ) { text, def -> PromptUtils.promptText(text, def) ?: defaultModeDisplay }
        }
        // Puts the "-editor" suffix back on a known display mode; an answer not in the list passes
        // through as typed.
        val templateMode = if (displayModes.contains(templateModeDisplay)) "$templateModeDisplay-editor" else templateModeDisplay

        // Verify target directory exists and is a project
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
            throw UsageError("Target directory does not exist or is not a directory.")
        }

        // This rejects only an empty directory; whether it is a Gradle root is checked later,
        // after the name prompts.
        if (dir.listDirectoryEntries().isEmpty()) {
            throw UsageError("Target directory is empty. The 'add' command requires an existing project. Use 'project init' to create a new project.")
        }

        // Interactive: ensure bundleName is non-empty
        val bundleName = nameOption ?: PromptUtils.promptText("Bundle Name", "EditorAsset") ?: "EditorAsset"

        // Interactive: ensure moduleName is non-empty
        val defaultModuleName = bundleName.toKebabCase()
        // --module-name wins; if only --name was given, the kebab-case default is used without a
        // prompt; otherwise the user is prompted, and a null answer gives the default.
        val moduleName = moduleNameOption ?: if (nameOption != null) defaultModuleName else PromptUtils.promptText("Module Name", defaultModuleName) ?: defaultModuleName

        val settingsKts = dir.resolve("settings.gradle.kts")
        val settingsGroovy = dir.resolve("settings.gradle")
        // Either the Kotlin or the Groovy settings file is enough to count as a project root.
        if (!Files.exists(settingsKts) && !Files.exists(settingsGroovy)) {
            throw UsageError("Target directory does not appear to be a project root (missing settings.gradle(.kts)).")
        }
        
        // Check if module already exists
        val moduleDir = dir.resolve(moduleName)
        // A missing or empty module directory needs no confirmation and is used as is.
        if (Files.exists(moduleDir) && Files.isDirectory(moduleDir) && moduleDir.listDirectoryEntries().isNotEmpty()) {
            if (!forceOption) {
                println("Module directory '$moduleName' is not empty.")
                val confirm = PromptUtils.promptText("Do you want to overwrite it? (y/N)", "N")
                // Only "y" or "Y" continues; any other answer, including a null one, cancels
                // without changes.
                if (confirm?.lowercase() != "y") {
                    println("Operation cancelled.")
                    return
                }
            }
            
            // Clean up the existing res3d directory before overwriting
            val res3dDir = moduleDir.resolve("src/main/res3d")
            // Only src/main/res3d is deleted here, recursively and before initialization; nothing
            // else in the module is removed by this step.
            if (Files.exists(res3dDir) && Files.isDirectory(res3dDir)) {
                println("Cleaning up existing res3d directory: $res3dDir")
                res3dDir.toFile().deleteRecursively()
            }
        }
        
        // Hyphens are dropped and letters lowercased: "editor-asset" gives the default package
        // com.cyvarel.spatial.editorasset.
        val packageNameSuffix = moduleName.replace("-", "").lowercase()
        val defaultPkg = "com.cyvarel.spatial.$packageNameSuffix"
        val pkg = pkgOption ?: defaultPkg
        // With neither plugin flag set, the plugin is used for every SDK type except "spatial".
        val effectiveUsePlugin = when {
            usePluginOption -> true
            noUsePluginOption -> false
            else -> sdkType != "spatial"
        }
        val usePrimerPlugin = effectiveUsePlugin && !manualDeps

        val emitter = DependencyEmitter()
        // Always computed, but its Gradle snippet is passed on only when --manual-deps is set.
        val deps = emitter.emit(resolved.primerVersion, resolved.spatialSDKVersion, sdkDeps)

        println("----------------------------------------------------------------")
        println("Adding Editor Module...")
        println("----------------------------------------------------------------")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")
        println("Bundle Name      : $bundleName")
        println("Module Name      : $moduleName")
        println("Package Name     : $pkg")
        println("SDK Type         : $sdkType")
        println("Template         : $templateMode")
        println("Template Version : $actualSdkMinor")
        println("SDK Version      : ${resolved.spatialSDKVersion}")
        println("----------------------------------------------------------------")

        val initializer = ProjectInitializer()
        // Arguments are positional; bundleName fills two slots, and the manual snippet, offline
        // flag and template version come from the values settled above.
        initializer.init(
            dir,
            bundleName,
            pkg,
            sdkType,
            templateMode,
            bundleName,
            moduleName,
            usePrimerPlugin,
            if (manualDeps) deps.gradleKtsSnippet else null,
            resolved,
            sdkDeps,
            primerPluginVersion,
            null,
            offline,
            null,
            true,
            null,
            actualSdkMinor
        )

        println("\nEditor Module added successfully!")
    }
}
