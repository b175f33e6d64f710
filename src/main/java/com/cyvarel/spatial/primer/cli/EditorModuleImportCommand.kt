/*
 * Imports an editor module into an existing Gradle project as a Clikt subcommand. run() loads the
 * compatibility and SDK-dependency metadata and resolves the Primer and Spatial SDK versions. From
 * the SDK version it derives a template minor version, then makes sure templates exist locally,
 * downloading them unless offline. It validates the SDK type, template and target directory, and
 * settles the bundle, module and package names from options, a detected .spatialproject file or
 * prompts. Everything is then passed to ProjectInitializer.init together with the content path.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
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
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.streams.asSequence
import kotlinx.serialization.json.Json

class EditorModuleImportCommand : CliktCommand(
    name = "import",
    help = "Import an editor module into an existing project with content"
) {
    /**
     * Required option. Clikt rejects a missing path or a regular file before run() starts, so
     * contentOption is always an existing directory.
     */
    private val contentOption by option("--content", help = "Path to initial content for editor module")
        .path(mustExist = true, canBeFile = false)
        .required()

    /**
     * Defaults to the working directory. Existence is not checked at parse time; run() checks it
     * and throws UsageError if it is missing.
     */
    private val dir by option("--dir", help = "Project directory (must be an existing project)")
        .path(canBeFile = false)
        .default(Path.of("."))

    private val nameOption by option("--name", help = "Bundle name (e.g. MapleAsset)")
    private val pkgOption by option("--package", help = "Package name, e.g. com.example.module")
    private val sdkType by option("--sdk-type", help = "SDK type (primer/spatial) (default: primer)").default("primer")
    private val templateModeOption by option("--template", help = "Template mode (planar/volumetric/stage)")
    private val moduleNameOption by option("--module-name", help = "Module directory name (default: kebab-case of bundle name)")

    /**
     * Defaults to true, but --manual-deps overrides it: the plugin is used only when this is true
     * and manualDeps is false.
     */
    private val usePlugin by option("--use-plugin", help = "Use com.cyvarel.spatial.primer.plugin (default: true)")
        .flag("--no-use-plugin", default = true)
    private val manualDeps by option("--manual-deps", help = "Do not use plugin; emit manual deps (primer + bom + sdk deps)")
        .flag()

    private val primerVersion by option("--primer", help = "Primer library version (optional)")
    private val sdkVersion by option("--sdk", help = "Spatial SDK BOM version (optional)")
    private val primerPluginVersion by option("--primer-plugin", help = "Primer Gradle plugin version (default: 0.0.2-alpha.3)").default("0.0.2-alpha.3")
    private val offline by option("--offline", help = "Offline mode: do not download Gradle distribution").flag()

    /**
     * Inserts a hyphen between a lowercase letter and the uppercase run that follows it, then
     * lowercases everything. For example, "MapleAssetID" becomes "Maple-Asset-ID" and then
     * "maple-asset-id". "XMLParser" has no lowercase-to-uppercase boundary, so it becomes
     * "xmlparser".
     */
    private fun toKebabCase(value: String): String {
        val withHyphen = value.replace(Regex("([a-z])([A-Z]+)"), "$1-$2")
        return withHyphen.lowercase()
    }
    
    /**
     * Returns the file name, without its extension, of a .spatialproject file. It returns null if
     * the path is missing, nothing matches, or the walk fails. The result only seeds the
     * bundle-name choice in run().
     */
    private fun detectBundleNameFromContent(contentPath: Path): String? {
        if (!Files.exists(contentPath)) return null
        
        // If it is a file, check extension
        if (Files.isRegularFile(contentPath)) {
            if (contentPath.extension == "spatialproject") {
                return contentPath.fileName.toString().removeSuffix(".spatialproject")
            }
            return null
        }
        
        // If directory, check children
        try {
            // The walk covers the directory, its children and its grandchildren. Results are not
            // sorted, so when several .spatialproject files exist, walk order decides the winner.
            // use closes the stream and releases the directory handles that Files.walk keeps open.
            return Files.walk(contentPath, 2).use { stream ->
                stream.asSequence()
                    .filter { Files.isRegularFile(it) && it.extension == "spatialproject" }
                    .map { it.fileName.toString().removeSuffix(".spatialproject") }
                    .firstOrNull()
            }
        } catch (e: Exception) {
            // Any I/O failure, such as an unreadable subdirectory, counts as "not detected", so
            // the bundle name falls back to --name or a prompt.
            return null
        }
    }

    override fun run() {
        // The class does not implement JsonOutput, so whenever JSON mode is on, the command only
        // echoes the unsupported message and returns.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }

        println("Interactive mode: Importing a new Editor Module...")


        // Load Metadata
        val json = Json { ignoreUnknownKeys = true }
        val loader = MetadataLoader(json)
        // compatibility drives version resolution below. sdkDeps goes to both DependencyEmitter
        // and ProjectInitializer.
        val compatibility = loader.loadCompatibility(null)
        val sdkDeps = loader.loadSdkDependencies(null)

        // Resolve versions
        val versionResolver = VersionResolver()
        // --primer and --sdk are passed through as-is, null when unset. Only the resolved versions
        // are kept.
        val resolved = versionResolver.resolve(
            input = ResolveInput(primerVersion, sdkVersion),
            compatibility = compatibility
        ).resolved

        // Local Templates Check
        val minorVersion = TemplateVersionResolver.fromSpatialSdkVersion(resolved.spatialSDKVersion)
        // minorVersion is reused for the template checks, the SDK-type and template validation,
        // and init, so all of them read from the same template set.
        if (!TemplateManager.isTemplateAvailableLocally(minorVersion)) {
            if (!offline) {
                println("Local templates not found for version $minorVersion. Starting download...")
                // A failed download only warns. If templates are still missing, the SDK-type or
                // template validation below may end the command with a UsageError.
                val success = TemplateManager.downloadAndExtractTemplates("cn", minorVersion)
                if (!success) {
                    System.err.println("Warning: Failed to download templates. Continuing with fallback options if available.")
                }
            } else {
                System.err.println("Warning: Local templates not found and offline mode is enabled. Continuing with fallback options if available.")
            }
        }

        // Validate SDK Type and Template (Use dynamic lookup)
        val availableSdkTypes = TemplateRepository.getAvailableSdkTypes(minorVersion)
        if (sdkType !in availableSdkTypes) {
            throw UsageError("Invalid SDK type: $sdkType. Available types: ${availableSdkTypes.joinToString(", ")}")
        }

        val validTemplates = TemplateRepository.getTemplatesForSdk(
            sdkType,
            minorVersion
        )
        // Default template order: --template, then "planar" if offered, then the first offered
        // template, then "planar". For example, [volumetric, stage] yields "volumetric". Whatever
        // is chosen is still checked by isValid next.
        val templateMode = templateModeOption ?: if (validTemplates.contains("planar")) "planar" else validTemplates.firstOrNull() ?: "planar"

        if (!TemplateRepository.isValid(sdkType, templateMode, minorVersion)) {
            throw UsageError("Invalid template '$templateMode' for SDK '$sdkType'. Available templates: ${validTemplates.joinToString(", ")}")
        }

        // Validate Project Directory Existence
        if (!Files.exists(dir) || !Files.isDirectory(dir)) {
             throw UsageError("Target directory does not exist or is not a directory.")
        }
        
        // Check if it's an existing project (settings.gradle.kts or settings.gradle)
        val isProject = Files.exists(dir.resolve("settings.gradle.kts")) || Files.exists(dir.resolve("settings.gradle"))
        // An empty directory is rejected; a missing settings file only warns
        if (dir.listDirectoryEntries().isEmpty()) {
             throw UsageError("Target directory is empty. The 'import' command requires an existing project. Use 'project init' to create a new project.")
        }
        if (!isProject) {
             println("Warning: Current directory does not appear to be a project root (missing settings.gradle(.kts)). Module will be created but might not be linked.")
        }
        
        val detectedBundleName = detectBundleNameFromContent(contentOption)
        if (detectedBundleName != null) {
            println("Detected Editor Project Name from content: $detectedBundleName")
        }
        
        // Name and Package
        val bundleName = if (detectedBundleName != null) {
            // An explicit --name always wins, even when it differs from the detected name. Without
            // --name, the prompt defaults to the detected name, and a null prompt result falls
            // back to that same name.
            if (nameOption != null && nameOption != detectedBundleName) {
                println("Warning: Provided bundle name '$nameOption' does not match detected project name '$detectedBundleName'. Using provided name '$nameOption'.")
                nameOption!!
            } else {
                nameOption ?: PromptUtils.promptText("Bundle name", detectedBundleName) ?: detectedBundleName
            }
        } else {
             // When no name was detected, either --name or a prompt answer is required.
             nameOption ?: 
             PromptUtils.promptText("Bundle name (e.g. MapleAsset)") 
             ?: throw UsageError("Bundle name is required")
        }
        
        // The default is the kebab case of the bundle name, e.g. "MapleAsset" becomes
        // "maple-asset".
        val moduleName = moduleNameOption ?: PromptUtils.promptText("Module directory name", toKebabCase(bundleName)) ?: toKebabCase(bundleName)
        // Strips hyphens and lowercases, e.g. "maple-asset" becomes
        // "com.cyvarel.spatial.mapleasset".
        val defaultPackageName = "com.cyvarel.spatial.${moduleName.replace("-", "").lowercase()}"
        val pkg = pkgOption ?: PromptUtils.promptText("Package name", defaultPackageName) ?: throw UsageError("Package name is required")

        // Flags
        val usePrimerPlugin = usePlugin && !manualDeps
        
        // Emitted Deps
        val depEmitter = DependencyEmitter()
        // The emitter always runs, but its Gradle snippet reaches init only when --manual-deps is
        // set; otherwise null is passed.
        val emitted = depEmitter.emit(
            resolved.primerVersion,
            resolved.spatialSDKVersion,
            sdkDeps
        )

        println("----------------------------------------------------------------")
        println("Importing Module...")
        println("----------------------------------------------------------------")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")
        println("Bundle Name      : $bundleName")
        println("Module Name      : $moduleName")
        println("Package Name     : $pkg")
        println("Content Path     : ${contentOption.toAbsolutePath().normalize()}")
        println("SDK Type         : $sdkType")
        println("Template         : $templateMode")
        println("Template Version : $minorVersion")
        println("SDK Version      : ${resolved.spatialSDKVersion}")
        println("----------------------------------------------------------------")

        val initializer = ProjectInitializer()
        // Arguments are positional, so their order must match init's parameter list. bundleName
        // fills two positions, and contentOption and minorVersion come last.
        initializer.init(
            dir,
            bundleName, // Default to bundle name for ID
            pkg,
            sdkType,              // Use validated sdkType
            templateMode,      // Use validated templateMode
            bundleName,
            moduleName,
            usePrimerPlugin,
            if (manualDeps) emitted.gradleKtsSnippet else null,
            resolved,
            sdkDeps,
            primerPluginVersion,
            null,
            offline,
            null,
            true,
            contentOption,
            minorVersion
        )

        // This line is reached only if init returns normally; any exception propagates before the
        // success message.
        println("\nModule imported successfully!")
    }
}
