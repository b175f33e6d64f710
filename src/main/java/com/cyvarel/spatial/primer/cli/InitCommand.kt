/*
 * Implements an `init` command that collects project settings from options or interactive prompts
 * and passes them to ProjectInitializer to generate a project. `run` works in a fixed order. It
 * rejects JSON mode, checks that the output directory is empty, and loads compatibility and SDK
 * dependency metadata. It then resolves the Primer and SDK versions, derives a template version
 * from the SDK version, and makes sure templates are available locally, downloading them unless
 * offline. Only after that does it ask for name, package, SDK type and template, because the
 * template lists depend on the template version. A second emptiness check runs just before
 * generation, followed by a summary printout.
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
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlinx.serialization.json.Json

class InitCommand : CliktCommand(
    name = "init",
    help = "Generate a new app/lib template project (with Primer plugin or manual deps)",
) {
    /**
     * `canBeFile = false` rejects a path that names an existing file; when the option is omitted,
     * the current directory is used.
     */
    private val dir: Path by option("--dir", help = "Output directory (default: current directory)")
        .path(canBeFile = false)
        .default(Path.of("."))

    private val nameOption: String? by option("--name", help = "Project name")
    private val pkgOption: String? by option("--package", help = "Package name, e.g. com.example.app")
    private val sdkTypeOption: String? by option("--sdk-type", help = "SDK type (spatial/android) (default: spatial)")
    private val templateModeOption: String? by option("--template", help = "Template mode (planar/volumetric/stage/compose)")
    private val bundleName: String? by option("--bundle-name", help = "Bundle output name for editor asset (default: same as module name)")

    /**
     * `--no-use-plugin` sets this to false. It only matters when the SDK type is "primer" and
     * `--manual-deps` is absent (see `usePrimerPlugin` in `run`).
     */
    private val usePlugin: Boolean by option("--use-plugin", help = "Use com.cyvarel.spatial.primer.plugin (default: true)", hidden = true)
        .flag("--no-use-plugin", default = true)

    /**
     * Besides disabling the plugin, this decides whether the emitted Gradle snippet is passed to
     * ProjectInitializer at all.
     */
    private val manualDeps: Boolean by option("--manual-deps", help = "Do not use plugin; emit manual deps (primer + bom + sdk deps)", hidden = true)
        .flag()

    private val primerVersion: String? by option("--primer", help = "Primer library version (optional)", hidden = true)
    private val sdkVersion: String? by option("--sdk", help = "Spatial SDK BOM version (optional)")

    private val primerPluginVersion: String by option("--primer-plugin", help = "Primer Gradle plugin version (default: 0.0.2-alpha.3)", hidden = true)
        .default("0.0.2-alpha.3")

    private val templatesSource: String by option("--templates-source", help = "Templates source channel (internal/global/cn) (default: cn)", hidden = true)
        .default("cn")

    /**
     * Offline also skips the template download in `run`, not just the Gradle distribution
     * download.
     */
    private val offline: Boolean by option("--offline", help = "Offline mode: do not download Gradle distribution").flag()

    /**
     * `mustExist` and `canBeDir = false` mean the path must name an existing file.
     */
    private val wrapperJar: Path? by option("--wrapper-jar", help = "Path to gradle-wrapper.jar (highest priority)")
        .path(mustExist = true, canBeFile = true, canBeDir = false)

    private val distributionUrl: String? by option("--distribution-url", help = "distributionUrl for gradle-wrapper.properties (optional)")


    private val force: Boolean by option("--force", help = "Allow writing into a non-empty directory").flag()

    /**
     * Inserts a dash between a lowercase letter and the following run of capitals, then
     * lowercases. "MyCoolApp" becomes "my-cool-app". A run of capitals is not split, so "myAPIApp"
     * becomes "my-apiapp".
     */
    private fun toKebabCase(value: String): String =
        value.replace(Regex("([a-z])([A-Z]+)"), "$1-$2").lowercase()

    override fun run() {
        // InitCommand does not implement JsonOutput, so in JSON mode it always prints the
        // unsupported-output message and stops here.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        if (!GlobalContext.isJsonMode) Banner.print()
        println("Interactive mode: Creating a new Spatial Project...")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")
        println("Template Source  : $templatesSource")
        
        // Fails fast, before metadata loading, downloads and prompts. A directory that does not
        // exist yet passes this check.
        if (dir.exists() && dir.isDirectory() && dir.listDirectoryEntries().isNotEmpty() && !force) {
            throw UsageError("Output directory is not empty: $dir (use --force to overwrite)")
        }

        // `ignoreUnknownKeys` lets metadata files that carry extra fields still deserialize.
        val json = Json { ignoreUnknownKeys = true }
        val loader = MetadataLoader(json)
        val compat = loader.loadCompatibility(null)
        val sdkDeps = loader.loadSdkDependencies(null)

        // Both versions may be null. The resolved pair feeds the template version, dependency
        // emission, the SDK config lookup and both summaries.
        val resolved = VersionResolver().resolve(
            input = ResolveInput(primerVersion = primerVersion, sdkVersion = sdkVersion),
            compatibility = compat,
        ).resolved
        
        // This value keys the local template check, the download, the repository lookups, and is
        // passed to ProjectInitializer as `minorVersion`.
        val templateVer = TemplateVersionResolver.fromSpatialSdkVersion(resolved.spatialSDKVersion)
        
        println("Template Version : $templateVer")
        
        // Check if templates exist locally
        if (!TemplateManager.isTemplateAvailableLocally(templateVer)) {
            if (!offline) {
                println("Local templates not found for version $templateVer. Starting download...")
                val success = TemplateManager.downloadAndExtractTemplates(templatesSource, templateVer)
                // A failed download only prints a warning. Later template lookups run against
                // whatever is present locally.
                if (!success) {
                    System.err.println("Warning: Failed to download templates. Continuing with fallback options if available.")
                }
            } else {
                System.err.println("Warning: Local templates not found and offline mode is enabled. Continuing with fallback options if available.")
            }
        }

        // The option wins; otherwise the user is prompted, and a null answer ends the command with
        // a usage error.
        val name = nameOption ?: PromptUtils.promptText("Project name") ?: throw UsageError("Project name is required")

        // Same transformation as `toKebabCase`, with the dashes removed. "MyCoolApp" gives
        // "com.cyvarel.spatial.mycoolapp".
        val defaultPkg = "com.cyvarel.spatial.${name.replace(Regex("([a-z])([A-Z]+)"), "$1-$2").lowercase().replace("-", "")}"
        val pkg = pkgOption ?: PromptUtils.promptText("Package name", defaultPkg) ?: throw UsageError("Package name is required")
        
        val availableTypes = TemplateRepository.getAvailableSdkTypes(templateVer).toList()
        // A null or unknown option is never `in` the list, so `!!` runs only for a listed value.
        // The prompt hides "primer", so that type can only be chosen through `--sdk-type`.
        val sdkType = if (sdkTypeOption in availableTypes) sdkTypeOption!! else {
            PromptUtils.promptListSelection(
                "SDK type", 
                availableTypes.filterNot { it == "primer" }, 
                default = "spatial", 
                sdkTypeOption
            ) { t, d ->
                PromptUtils.promptText(t, d)
            }
        }

        val rawAvailableTemplates = TemplateRepository.getTemplatesForSdk(sdkType, templateVer)
        // Editor templates are never offered, and asking for one explicitly is rejected just
        // below.
        val availableTemplates = rawAvailableTemplates.filterNot { it.endsWith("-editor") }
        
        if (templateModeOption?.endsWith("-editor") == true) {
            throw UsageError("Editor templates are not available for project initialization in external builds.")
        }

        // The valid option comes first, then the first listed template, and "planar" only when the
        // list is empty.
        val defaultTemplate = templateModeOption?.takeIf { it in availableTemplates } 
            ?: availableTemplates.firstOrNull() 
            ?: "planar"

        // A null prompt answer falls back to `defaultTemplate`, so `templateMode` is always
        // non-null.
        val templateMode = templateModeOption?.takeIf { it in availableTemplates }
            ?: PromptUtils.promptListSelection(
                "Template mode",
                availableTemplates,
                default = defaultTemplate,
                templateModeOption,
            ) { t, d -> PromptUtils.promptText(t, d) ?: defaultTemplate }

        val isPrimerSdk = sdkType == "primer"
        // For any non-primer SDK the plugin is off regardless of flags. For primer,
        // `--manual-deps` overrides `--use-plugin`.
        val usePrimerPlugin = if (isPrimerSdk) usePlugin && !manualDeps else false
        // Computed every time, but its snippet is used only when `manualDeps` is set.
        val emitted = DependencyEmitter().emit(resolved.primerVersion, resolved.spatialSDKVersion, sdkDeps)

        val finalBundleName = bundleName ?: toKebabCase(name)

        // A missing entry for the resolved SDK version gives the fixed default text; otherwise
        // each absent field falls back on its own. The result is only printed.
        val sdkConfig = sdkDeps.sdk[resolved.spatialSDKVersion]
        val spatialToolsInfo = if (sdkConfig != null) {
            val toolsVer = sdkConfig.spatialToolsVersion ?: "0.10"
            val pluginVer = sdkConfig.spatialToolsPluginVersion ?: "0.10.1"
            val tag = sdkConfig.spatialBlockTag ?: "SpatialConfig"
            "Tools: $toolsVer, Plugin: $pluginVer, Tag: $tag"
        } else {
            "Default (0.10 / 0.10.1)"
        }

        println("----------------------------------------------------------------")
        println("Initializing Project...")
        println("----------------------------------------------------------------")
        println("Target Directory : ${dir.toAbsolutePath().normalize()}")
        println("Project Name     : $name")
        println("Package Name     : $pkg")
        println("SDK Type         : $sdkType")
        println("Template         : $templateMode")
        println("Template Version : $templateVer")
        println("Primer Version   : ${resolved.primerVersion}")
        println("SDK Version      : ${resolved.spatialSDKVersion}")
        println("Spatial Tools    : $spatialToolsInfo")
        println("----------------------------------------------------------------")

        // Repeated because prompts ran since the first check and the directory may have been
        // filled meanwhile.
        if (dir.exists() && dir.isDirectory() && dir.listDirectoryEntries().isNotEmpty() && !force) {
            throw UsageError("Output directory is not empty: $dir (use --force to overwrite)")
        }

        // `force` is forwarded as well, so ProjectInitializer receives the same permission that
        // let these checks pass.
        ProjectInitializer().init(
            outputDir = dir,
            projectName = name,
            packageName = pkg,
            sdkType = sdkType,
            templateMode = templateMode,
            bundleName = finalBundleName,
            usePrimerPlugin = usePrimerPlugin,
            manualDepsSnippet = if (manualDeps) emitted.gradleKtsSnippet else null,
            recommended = resolved,
            sdkDependenciesFile = sdkDeps,
            primerPluginVersion = primerPluginVersion,
            distributionUrl = distributionUrl,
            offline = offline,
            wrapperJarPath = wrapperJar,
            force = force,
            minorVersion = templateVer,
        )

        println("\nProject generated successfully!")
        println("----------------------------------------------------------------")
        println("Output Directory : ${dir.toAbsolutePath().normalize()}")
        println("Project Name     : $name")
        println("Package Name     : $pkg")
        println("SDK Type         : $sdkType")
        println("Template         : $templateMode")
        println("Template Version : $templateVer")
        println("SDK Version      : ${resolved.spatialSDKVersion}")
        // Unlike the pre-generation summary, the Primer version appears here only for the primer
        // SDK type.
        if (sdkType == "primer") println("Primer Version   : ${resolved.primerVersion}")
        println("----------------------------------------------------------------")
    }
}
