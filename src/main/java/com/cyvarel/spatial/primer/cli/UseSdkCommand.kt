/*
 * Adds the Spatial SDK to an existing Gradle Android project by editing its build scripts as plain
 * text. run checks JSON mode and the SDK argument and requires a non-empty directory. It then adds
 * a Maven repository to the settings file, resolves a recommended compatibility entry, fills
 * gradle/libs.versions.toml if that file exists, and edits the first application module build file
 * it finds. The catalog step's Boolean result decides whether the build file gets catalog
 * accessors or literal coordinates, so it must run before addDependencies. Every edit is a
 * substring check followed by a string or regex replacement, so a rerun skips parts already
 * present.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.default
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.metadata.MetadataLoader
import com.cyvarel.spatial.primer.cli.metadata.ResolveInput
import com.cyvarel.spatial.primer.cli.metadata.VersionResolver
import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.Banner
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText

class UseSdkCommand :
    CliktCommand(name = "usesdk", help = "Integrate Spatial SDK into an existing Android project") {


    /**
     * Clikt checks at parse time that the path exists and is a directory; the default "." is taken
     * relative to the working directory.
     */
    private val dir: Path by option("--dir", help = "Project directory (default: current)")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .default(Path.of("."))

    /**
     * Positional and optional; run rejects every value except "spatial" before touching any file.
     */
    private val sdkType: String by argument(name = "sdk", help = "SDK type to integrate (spatial)")
        .default("spatial")

    /**
     * Hidden from help output; read only in the "primer" branches of the catalog and build-file
     * steps.
     */
    private val primerPluginVersion: String by option(
        "--primer-plugin",
        help = "Primer Gradle plugin version (default: 0.0.2-alpha.3)",
        hidden = true
    ).default("0.0.2-alpha.3")

    override fun run() {
        // This command does not implement JsonOutput, so in global JSON mode it prints the
        // unsupported-output message and returns without changing anything.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }
        if (!GlobalContext.isJsonMode) {
            Banner.print()
        }

        val supportedTypes = "spatial"

        if (sdkType == "primer") {
            throw UsageError("Invalid SDK type: $sdkType. Supported types for integration: $supportedTypes")
        }

        // Together with the check above, this leaves "spatial" as the only value that reaches the
        // file edits.
        if (sdkType != "primer" && sdkType != "spatial") {
            throw UsageError("Invalid SDK type: $sdkType. Supported types for integration: $supportedTypes")
        }

        // 1. Validate Target Directory
        if (dir.listDirectoryEntries().isEmpty()) {
            // An empty directory has no settings file or module to patch, so the command stops
            // before printing or writing anything.
            throw UsageError("Target directory is empty. Run 'project init' to create a new project.")
        }

        println("Interactive mode: Integrating $sdkType SDK...")
        println("Target Project: ${dir.toAbsolutePath().normalize()}")

        // 2. Find settings.gradle.kts or settings.gradle
        val settingsFile = findSettingsFile()
            ?: throw UsageError("Could not find settings.gradle.kts or settings.gradle in ${dir.toAbsolutePath()}")

        // 3. Add Repositories to the settings file
        addRepositories(settingsFile)

        // 4. Get Compatibility Info
        val json = Json { ignoreUnknownKeys = true }
        val loader = MetadataLoader(json)
        // Nulls are passed for every input here; result.resolved supplies the spatialSDKVersion
        // written to both the catalog and the build file.
        val compatibility = loader.loadCompatibility(null)
        val resolver = VersionResolver()
        val result = resolver.resolve(ResolveInput(null, null), compatibility)
        val recommended = result.resolved

        // 5. Update Version Catalog (libs.versions.toml)
        val hasCatalog = updateVersionCatalog(recommended)

        // 6. Update App Build File (build.gradle.kts / build.gradle)
        addDependencies(recommended, hasCatalog)

        println("\nIntegration complete!")
    }

    /**
     * Checks the Kotlin DSL file first, so when both settings files exist only settings.gradle.kts
     * is edited.
     */
    private fun findSettingsFile(): Path? {
        val kts = dir.resolve("settings.gradle.kts")
        if (Files.exists(kts)) return kts
        val groovy = dir.resolve("settings.gradle")
        if (Files.exists(groovy)) return groovy
        return null
    }

    /**
     * The file is left untouched when the repository domain already appears in it; otherwise the
     * declaration is inserted as text, with a fallback when no repositories block exists.
     */
    private fun addRepositories(settingsFile: Path) {
        val content = settingsFile.readText()
        val isSpatial = (sdkType == "spatial")

        val repoDeclaration = if (isSpatial) {
            "maven { url = uri(\"https://artifact.bytedance.com/repository/Volcengine\") }"
        } else {
            ""
        }

        // If nothing to add (e.g. specific SDK type mapped to empty string), return.
        if (repoDeclaration.isEmpty()) return

        val repoDomain = if (isSpatial) "artifact.bytedance.com" else ""
        val repoName = if (isSpatial) "Volcengine" else "ByteDance"

        // A plain substring test over the whole file, so any mention of the domain, even in a
        // comment, counts as already present.
        if (content.contains(repoDomain)) {
            println("✔ $repoName Maven repository already exists in settings file.")
            return
        }

        println("➜ Adding $repoName Maven repository...")

        // Insert the repository line right after every "repositories {" opening.
        var newContent = Regex("""repositories\s*\{""").replace(content, "repositories {\n        $repoDeclaration")

        // An unchanged string means the regex found no "repositories {" anywhere in the file.
        if (newContent == content) {
            // No repositories block found: declare one in the pluginManagement block, or prepend a pluginManagement block that declares one.
            val pluginManagementBlock = """
                pluginManagement {
                    repositories {
                        gradlePluginPortal()
                        google()
                        mavenCentral()
                        $repoDeclaration
                    }
                }
                """.trimIndent()
            if (content.contains("pluginManagement")) {
                println("⚠ Found pluginManagement but no repositories block? Adding one to it.")
                // Cutting the block's last "}" leaves "pluginManagement {" plus a complete
                // repositories block, so the original block body and its own closing brace follow
                // and close it. If the word appears but no "pluginManagement {" matches, nothing
                // changes and the manual-add warning below is printed.
                newContent = content.replaceFirst(Regex("""pluginManagement\s*\{"""), pluginManagementBlock.substringBeforeLast("}").trimEnd())
            } else {
                newContent = pluginManagementBlock + "\n\n" + content
            }
        }

        // Writes only when one of the paths changed the text.
        if (newContent != content) {
            settingsFile.writeText(newContent)
            println("✔ Added repository to settings file.")
        } else {
            println("⚠ Could not automatically add repository. Please add manually:\n$repoDeclaration")
        }
    }

    /**
     * Returns false only when the catalog file is missing. An existing catalog returns true even
     * when nothing was added, and that result makes addDependencies use libs.* accessors for
     * Kotlin DSL build files.
     */
    private fun updateVersionCatalog(recommended: CompatibilityEntry): Boolean {
        val catalogFile = dir.resolve("gradle/libs.versions.toml")
        if (!Files.exists(catalogFile)) return false

        var content = catalogFile.readText()
        var modified = false

        // A key counts as defined if "key =" or "key=" appears anywhere in the file, in any
        // section. A new line goes directly under the first header, or into a new section appended
        // at the end of the file.
        fun appendToBlock(blockName: String, key: String, line: String) {
            if (!content.contains("$key =") && !content.contains("$key=")) {
                if (content.contains("[$blockName]")) {
                    // Kotlin's String.replaceFirst with a string argument matches literally, so
                    // the brackets in the header need no escaping.
                    content = content.replaceFirst("[$blockName]", "[$blockName]\n$line")
                    modified = true
                } else {
                    // Append new block
                    content += "\n\n[$blockName]\n$line"
                    modified = true
                }
            }
        }

        if (sdkType == "primer") {
            appendToBlock("versions", "primerPlugin", "primerPlugin = \"$primerPluginVersion\"")
            appendToBlock(
                "plugins",
                "primer-plugin",
                "primer-plugin = { id = \"com.cyvarel.spatial.primer.plugin\", version.ref = \"primerPlugin\" }"
            )
        } else {
            // Spatial
            appendToBlock("versions", "spatialBom", "spatialBom = \"${recommended.spatialSDKVersion}\"")

            // Each line goes right under the [libraries] header, so lines added in one run end up
            // in reverse order: spatial-foundation above spatial-tracking, and spatial-bom last.
            val libs = listOf(
                "spatial-bom = { group = \"com.cyvarel.spatial\", name = \"bom\", version.ref = \"spatialBom\" }",
                "spatial-core = { group = \"com.cyvarel.spatial.core\", name = \"core\" }",
                "spatial-ui-platform = { group = \"com.cyvarel.spatial.ui\", name = \"platform\" }",
                "spatial-ui-foundation = { group = \"com.cyvarel.spatial.ui\", name = \"foundation\" }",
                "spatial-ui-design = { group = \"com.cyvarel.spatial.ui\", name = \"design\" }",
                "spatial-tracking = { group = \"com.cyvarel.spatial.tracking\", name = \"tracking\" }",
                "spatial-foundation = { group = \"com.cyvarel.spatial.foundation\", name = \"foundation\" }"
            )

            libs.forEach { lib ->
                val key = lib.substringBefore(" =").trim()
                appendToBlock("libraries", key, lib)
            }
        }

        // content and modified are shared with appendToBlock through the closure, so one write
        // covers every missing entry.
        if (modified) {
            catalogFile.writeText(content)
            println("✔ Updated libs.versions.toml with missing definitions.")
        } else {
            println("✔ libs.versions.toml already contains necessary definitions.")
        }

        return true
    }

    /**
     * Edits the build file found by findAppModuleBuildFile. Returns early with a warning when no
     * application module is found, and all edits are saved in one write at the end.
     */
    private fun addDependencies(recommended: CompatibilityEntry, hasCatalog: Boolean) {
        val appModuleBuildFile = findAppModuleBuildFile()
        if (appModuleBuildFile == null) {
            println("⚠ Could not find an Android Application module. Skipping dependency injection.")
            return
        }

        println("➜ Found app module: ${appModuleBuildFile.parent.fileName}")

        var content = appModuleBuildFile.readText()
        // Check if using KTS
        val isKts = appModuleBuildFile.fileName.toString().endsWith(".kts")

        var modified = false

        // Apply Plugin logic
        if (sdkType == "primer") {
            val pluginId = "com.cyvarel.spatial.primer.plugin"
            val isPluginApplied = content.contains("id(\"$pluginId\")")
                    || content.contains("id '$pluginId'")
                    || (hasCatalog && content.contains("alias(libs.plugins.primer.plugin)"))

            if (!isPluginApplied) {
                val pluginLine = if (hasCatalog && isKts) {
                    "    alias(libs.plugins.primer.plugin)"
                } else if (isKts) {
                    "    id(\"$pluginId\") version \"$primerPluginVersion\""
                } else {
                    "    id '$pluginId' version '$primerPluginVersion'"
                }

                // Add to plugins block
                val pluginsBlockRegex = Regex("""plugins\s*\{""")
                if (content.contains("plugins {")) {
                    content = content.replaceFirst(pluginsBlockRegex, "plugins {\n$pluginLine")
                    modified = true
                    println("✔ Applied Primer Gradle Plugin.")
                } else {
                    println("⚠ Could not find 'plugins {}' block. Please apply '$pluginId' manually.")
                }
            } else {
                println("✔ Primer plugin already applied.")
            }
        } else {
            // Spatial logic
            // 1. Dependencies
            if (content.contains("dependencies {")) {
                // Any one of these three substrings is taken as proof that the SDK is already
                // there, so no lines are added.
                val hasSpatialDeps = content.contains("com.cyvarel.spatial:bom") ||
                        content.contains("libs.spatial.bom") ||
                        content.contains("com.cyvarel.spatial.core")

                if (!hasSpatialDeps) {
                    // Catalog accessors are used only for a Kotlin DSL file when a catalog exists.
                    // A Groovy file, or a project with no catalog, gets literal coordinates with
                    // the BOM version from the resolved entry.
                    val depBlock = if (hasCatalog && isKts) {
                        """
                            // Spatial SDK
                            implementation(platform(libs.spatial.bom))
                            implementation(libs.spatial.core)
                            implementation(libs.spatial.foundation)
                            implementation(libs.spatial.ui.platform)
                            implementation(libs.spatial.ui.foundation)
                            implementation(libs.spatial.ui.design)
                            implementation(libs.spatial.tracking)
                         """.trimIndent().prependIndent("    ")
                    } else {
                        """
                            // Spatial SDK
                            implementation(platform("com.cyvarel.spatial:bom:${recommended.spatialSDKVersion}"))
                            implementation("com.cyvarel.spatial.core:core")
                            implementation("com.cyvarel.spatial.foundation:foundation")
                            implementation("com.cyvarel.spatial.ui:platform")
                            implementation("com.cyvarel.spatial.ui:foundation")
                            implementation("com.cyvarel.spatial.ui:design")
                            implementation("com.cyvarel.spatial.tracking:tracking")
                         """.trimIndent().prependIndent("    ")
                    }

                    val depRegex = Regex("""dependencies\s*\{""")
                    // The block is inserted right after the first "dependencies {" match; a file
                    // with no such text gets no dependencies and no message.
                    content = content.replaceFirst(depRegex, "dependencies {\n$depBlock\n")
                    modified = true
                    println("✔ Added Spatial SDK dependencies (v${recommended.spatialSDKVersion}).")
                } else {
                    println("✔ Spatial SDK dependencies likely already present.")
                }
            }


            // 2. Modify Exclude (resolutionStrategy)
            if (!content.contains("resolutionStrategy") && !content.contains("configurations.all")) {
                // Added at the end of the file, outside every other block, and only when neither
                // "resolutionStrategy" nor "configurations.all" appears anywhere.
                val excludeBlock = "                     \nconfigurations.all {\n    resolutionStrategy {\n        exclude(\"androidx.compose.ui\", \"ui\")\n        exclude(\"androidx.compose.ui\", \"ui-graphics\")\n        exclude(\"androidx.compose.ui\", \"ui-text\")\n        exclude(\"androidx.compose.foundation\", \"foundation\")\n    }\n}"

                // The exclude block is appended even when the dependencies step above found no
                // dependencies block.
                content += "\n$excludeBlock"
                modified = true
                println("✔ Added exclude rules for Compose.")
            }

            // 3. Build Features (Compose)
            if (!content.contains("buildFeatures") || !content.contains("compose = true")) {
                // Runs when either marker is missing. For example, a file with buildFeatures {
                // viewBinding = true } but no "compose = true" gets a second buildFeatures block
                // at the top of android. Without "android {" nothing is added and no message is
                // printed.
                if (content.contains("android {")) {
                    val composeBlock = "    buildFeatures {\n        compose = true\n    }"
                    val androidBlockRegex = Regex("""android\s*\{""")
                    content = content.replaceFirst(androidBlockRegex, "android {\n$composeBlock")
                    modified = true
                    println("✔ Enabled Compose build feature.")
                }
            }
        }


        // All changes are built in memory, so the file is written once, or not at all when every
        // check found its content present.
        if (modified) {
            appModuleBuildFile.writeText(content)
        }
    }

    /**
     * walk counts the project directory as depth 0, so maxDepth(2) covers the root build file and
     * build files one folder down, such as app/build.gradle.kts.
     */
    private fun findAppModuleBuildFile(): Path? {
        // Walk the project directory (depth 2) for a build file of an Android application module.
        // This is a heuristic.
        val projectDir = dir.toFile()
        val buildFiles = projectDir.walk().maxDepth(2).filter {
            (it.name == "build.gradle.kts" || it.name == "build.gradle")
        }

        // find returns the first match in top-down walk order, so the root build file is tested
        // before any module's.
        return buildFiles.find { buildFile ->
            // A root build file's `... apply false` only declares the plugin; the app module applies it
            val content = buildFile.readLines().filterNot { it.contains("apply false") }.joinToString("\n")
            // "android.application" also matches catalog aliases like
            // libs.plugins.android.application, and "applicationId" catches modules that set the
            // plugin some other way.
            content.contains("com.android.application") || content.contains("android.application") || content.contains("applicationId")
        }?.toPath()
    }
}
