/*
 * Generates a Gradle project from a template file list, either as a new project or, when a
 * settings file already exists in the output directory and moduleName is given, as one added
 * module. init fills a placeholder map for TemplateEngine and reads filelist.txt from the resolved
 * template base path. A first pass over the list collects module directory names for include
 * lines. A second pass renames paths, renders ".mustache" entries and copies the rest byte for
 * byte. Custom content may then replace the bundle's res3d folder; add-module mode finally edits
 * the existing settings and consumer app build files, while a new project gets a Gradle wrapper.
 */
package com.cyvarel.spatial.primer.cli.init

import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry
import com.cyvarel.spatial.primer.cli.model.SdkDependenciesFile
import com.cyvarel.spatial.primer.cli.template.TemplateManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import kotlin.io.path.listDirectoryEntries

/**
 * 项目初始化：基于模板目录生成工程文件并写入元数据。
 */
class ProjectInitializer {
    /**
     * Used by init and by the render and copy helpers, so filelist.txt and every template entry
     * are read through one engine with the same minorVersion.
     */
    private val templateEngine = TemplateEngine()

    /**
     * 执行项目初始化流程。
     */
    fun init(
        outputDir: Path,
        projectName: String,
        packageName: String,
        sdkType: String,
        templateMode: String,
        bundleName: String = projectName,
        moduleName: String? = null,
        usePrimerPlugin: Boolean,
        manualDepsSnippet: String?,
        recommended: CompatibilityEntry,
        sdkDependenciesFile: SdkDependenciesFile,
        primerPluginVersion: String,
        distributionUrl: String?,
        offline: Boolean,
        wrapperJarPath: Path?,
        force: Boolean,
        contentPath: Path? = null,
        minorVersion: String = "0.11"
    ) {
        // A non-empty existing directory is refused unless force is set; with force, files are
        // written over existing ones without clearing the directory first. Add-module mode needs a
        // settings file in outputDir, so it always meets a non-empty directory and only gets past
        // this check with force.
        if (Files.exists(outputDir) && Files.isDirectory(outputDir) && !outputDir.listDirectoryEntries().isEmpty()) {
            if (!force) {
                throw IllegalStateException("Output directory is not empty: $outputDir (use --force to overwrite)")
            }
        }
        // Creates the directory and any missing parents; it does nothing if the directory already
        // exists.
        Files.createDirectories(outputDir)

        // Looked up by the recommended entry's SDK version. A missing key gives null, and each of
        // the three values below then takes its built-in default.
        val sdkConfig = sdkDependenciesFile.sdk[recommended.spatialSDKVersion]
        // 优先使用配置文件中的版本，否则回退到默认值
        val spatialToolsPluginVersion = sdkConfig?.spatialToolsPluginVersion ?: "0.10.1"
        val spatialToolsVersion = sdkConfig?.spatialToolsVersion ?: "0.10"
        val spatialBlockTag = sdkConfig?.spatialBlockTag ?: "SpatialConfig"
        val internalMavenUrl = ""

        // Placeholder map handed to every rendered template. THEME_NAME keeps only ASCII letters
        // and digits, so "My-App 2" gives "MyApp2Theme". The map is mutable because the MANUAL_*
        // keys and SETTINGS_INCLUDES are added further down.
        val context = mutableMapOf<String, Any?>(
            "PROJECT_NAME" to projectName,
            "APP_NAME" to projectName,
            "THEME_NAME" to projectName.replace(Regex("[^a-zA-Z0-9]"), "") + "Theme",
            "PACKAGE_NAME" to packageName,
            "EDITOR_NAMESPACE" to "$packageName.editorAsset",
            "NAMESPACE" to packageName,
            "BUNDLE_NAME" to bundleName,
            "PRIMER_VERSION" to recommended.primerVersion,
            "SPATIAL_SDK_VERSION" to recommended.spatialSDKVersion,
            "KOTLIN_VERSION" to recommended.kotlinVersion,
            "COMPOSE_RUNTIME_VERSION" to recommended.composeRuntimeVersion,
            "PRIMER_PLUGIN_VERSION" to primerPluginVersion,
            "SPATIAL_TOOLS_PLUGIN_VERSION" to spatialToolsPluginVersion,
            "SPATIAL_TOOLS_VERSION" to spatialToolsVersion,
            "SPATIAL_BLOCK_TAG" to spatialBlockTag,
            "USE_PRIMER_PLUGIN" to usePrimerPlugin,
            "IS_APP" to true,
            "IS_LIB" to false,
            "IS_EDITOR" to false,
            "INTERNAL_MAVEN_URL" to (internalMavenUrl.takeIf { it.isNotEmpty() })
        )

        // The snippet is parsed only when the plugin is not used. Every other path sets both
        // MANUAL_* keys to empty strings, so templates always find them defined.
        if (!usePrimerPlugin && manualDepsSnippet != null) {
            val snippet = manualDepsSnippet.trim()
            if (snippet.isNotEmpty()) {
                // Split into dependency and excludes
                // Look for "configurations" block as a split point
                val lines = snippet.lineSequence().toList()
                
                // Extract dependencies (lines starting with implementation)
                // Drop "dependencies {" line and take until "}"
                val dependencies = lines.dropWhile { 
                    // Takes the lines after the first line whose trimmed text is exactly
                    // "dependencies {", up to the first line that trims to "}". For example, a
                    // block holding implementation("a:b:1") and api("c") yields only "
                    // implementation(\"a:b:1\")", because only implementation( lines survive and
                    // each is re-indented by four spaces.
                    it.trim() != "dependencies {" 
                }.drop(1).takeWhile { 
                    it.trim() != "}" 
                }.map { it.trim() }
                 .filter { it.startsWith("implementation(") }
                 .joinToString("\n") { "    $it" }

                // Extract excludes (from "configurations" to end)
                val excludesIndex = lines.indexOfFirst { it.trim().startsWith("configurations") }
                // Everything from the first line starting with "configurations" to the end of the
                // snippet is kept untrimmed. If there is no such line, the excludes are empty.
                val excludes = if (excludesIndex != -1) {
                    lines.drop(excludesIndex).joinToString("\n")
                } else {
                    ""
                }
                
                context["MANUAL_DEPENDENCIES"] = dependencies
                // A leading newline is added only when there is text, so the template gets either
                // nothing or a block on its own line.
                context["MANUAL_EXCLUDES"] = if (excludes.isNotEmpty()) "\n$excludes" else ""
            } else {
                context["MANUAL_DEPENDENCIES"] = ""
                context["MANUAL_EXCLUDES"] = ""
            }
        } else {
             context["MANUAL_DEPENDENCIES"] = ""
             context["MANUAL_EXCLUDES"] = ""
        }

        val settingsFileKts = outputDir.resolve("settings.gradle.kts")
        val settingsFileGroovy = outputDir.resolve("settings.gradle")
        // Either settings file marks outputDir as an existing root project, whatever else the
        // directory holds.
        val isRootProject = Files.exists(settingsFileKts) || Files.exists(settingsFileGroovy)
        
        // Add Module Logic:
        // If a root project already exists and 'moduleName' is specified,
        // then ONLY the template's 'editor-asset' files are generated, renamed to 'moduleName'.
        val isAddModuleMode = isRootProject && moduleName != null

        val resolvedTemplateBasePath = resolveTemplateBasePath(sdkType, templateMode, minorVersion)
        val filelistPath = "$resolvedTemplateBasePath/filelist.txt"
        // Each non-blank line of filelist.txt is one template path relative to the base path; both
        // passes below skip blank lines and trim the others.
        val fileListStream = templateEngine.openStream(filelistPath, minorVersion)
        val fileList = fileListStream.bufferedReader().readLines()

        // For example, "com.example.app" becomes "com/example/app", which replaces __PACKAGE__ in
        // output paths during the second pass.
        val packagePath = packageName.replace('.', '/')

        // A template with an editor-asset module gives moduleName to that module, so app keeps its own folder
        val hasEditorAsset = fileList.any { it.trim().startsWith("editor-asset/") }

        // First pass: Collect top-level module directories
        val moduleDirs = linkedSetOf<String>()
        // This pass only computes module names. It must finish before the second pass, so that
        // SETTINGS_INCLUDES is in the context before any template is rendered.
        fileList.forEach { line ->
            if (line.isNotBlank()) {
                // The ".mustache" suffix is dropped so that an entry such as
                // "app/build.gradle.kts.mustache" is recognised as a build file below.
                val relPath = line.trim().let { if (it.endsWith(".mustache")) it.removeSuffix(".mustache") else it }
                // Extract top-level directory
                val topDir = relPath.substringBefore('/', "")
                
                // Handle renaming logic for top-level dirs
                val effectiveTopDir = if (isAddModuleMode) {
                    // In add-module mode every other top-level directory is skipped, so moduleDirs
                    // can hold at most moduleName.
                    if (topDir != "editor-asset") return@forEach
                    moduleName!!
                } else if (!isAddModuleMode && moduleName != null && topDir == "editor-asset") {
                    // These renames match the path renames of the second pass, so the include
                    // names equal the folders actually written.
                    moduleName
                } else if (!isAddModuleMode && moduleName != null && topDir == "app" && !hasEditorAsset) {
                    moduleName
                } else {
                    topDir
                }
                
                // Skip if empty, hidden (starts with '.') or the "gradle" directory
                if (effectiveTopDir.isNotEmpty() && !effectiveTopDir.startsWith(".") && effectiveTopDir != "gradle") {
                    // Check if it's likely a module (has build.gradle.kts or build.gradle)
                    if (relPath.endsWith("/build.gradle.kts") || relPath.endsWith("/build.gradle")) {
                        // A top-level directory counts as a module only if some build.gradle or
                        // build.gradle.kts sits under it; the linked set drops repeats. For
                        // example, "app/build.gradle.kts" with moduleName "scene" and no
                        // editor-asset adds "scene".
                        moduleDirs.add(effectiveTopDir)
                    }
                }
            }
        }

        // Sorted alphabetically and joined one per line, so {"scene", "app"} gives include(":app")
        // followed by include(":scene"). In add-module mode the key is never set, because the
        // existing settings file is edited at the end instead.
        if (!isAddModuleMode) {
            val settingsIncludes = moduleDirs.sorted().joinToString("\n") { "include(\":$it\")" }
            context["SETTINGS_INCLUDES"] = settingsIncludes
        }

        fileList.forEach { line ->
            if (line.isNotBlank()) {
                val relPath = line.trim()
                val templateRelPath = "$resolvedTemplateBasePath/$relPath"
                val rawPath = if (relPath.endsWith(".mustache")) relPath.removeSuffix(".mustache") else relPath
                
                // Check top-level directory of the relative path
                val topDir = relPath.substringBefore('/', "")
                
                // If in "Add Module" mode, we ONLY copy resources that match the target 'editor-asset' directory.
                if (isAddModuleMode && topDir != "editor-asset") {
                    // The check uses the list entry's own top directory, before any renaming.
                    return@forEach
                }

                // Rename logic:
                // If moduleName is set, editor-asset -> moduleName
                // If we are NOT in add-module mode (new project), moduleName is set and the template has no editor-asset, app -> moduleName
                var destRelPathStr = rawPath
                if (moduleName != null && destRelPathStr.startsWith("editor-asset/")) {
                    // editor-asset is renamed whenever moduleName is given, in both modes. Only
                    // the leading occurrence is replaced, which is the one the startsWith check
                    // found.
                    destRelPathStr = destRelPathStr.replaceFirst("editor-asset/", "$moduleName/")
                } else if (!isAddModuleMode && moduleName != null && destRelPathStr.startsWith("app/") && !hasEditorAsset) {
                    destRelPathStr = destRelPathStr.replaceFirst("app/", "$moduleName/")
                }

                // Use bundleName for res3d directory and spatialproject file name
                if (moduleName != null) {
                     // Replace specific patterns for bundleName
                     if (destRelPathStr.contains("src/main/res3d/SpatialPackContent")) {
                         // The SpatialPackContent folder and .spatialproject file take bundleName,
                         // which defaults to projectName. This only happens when moduleName is
                         // set.
                         destRelPathStr = destRelPathStr.replace("src/main/res3d/SpatialPackContent", "src/main/res3d/$bundleName")
                     }
                     if (destRelPathStr.endsWith("SpatialPackContent.spatialproject")) {
                         destRelPathStr = destRelPathStr.replace("SpatialPackContent.spatialproject", "$bundleName.spatialproject")
                     }
                }

                // Filter out files that are outside the module if in add-module mode
                // We only want to copy files that belong to the new module
                if (isAddModuleMode) {
                     // Root files are those with no slash, those under gradle/ and those starting
                     // with a dot. They belong to the existing project and are skipped, as is
                     // anything not under moduleName/.
                     val isRootFile = !destRelPathStr.contains("/") || 
                                      destRelPathStr.startsWith("gradle/") || 
                                      destRelPathStr.startsWith(".")
                     // Only copy if it is inside the new module folder
                     if (isRootFile || (moduleName != null && !destRelPathStr.startsWith("$moduleName/"))) {
                         return@forEach
                     }
                }

                // Replaces every __PACKAGE__ in the path, so
                // "app/src/main/java/__PACKAGE__/Main.kt" becomes ".../com/example/app/Main.kt".
                destRelPathStr = destRelPathStr.replace("__PACKAGE__", packagePath)
                
                val outPath = outputDir.resolve(destRelPathStr)
                println("Generating: $destRelPathStr")
                // The choice is made on the list entry: templateRelPath keeps the .mustache suffix
                // for reading, while outPath has it removed.
                if (relPath.endsWith(".mustache")) {
                    renderTemplate(context, minorVersion, templateRelPath, outPath)
                } else {
                    copyTemplate(minorVersion, templateRelPath, outPath)
                    
                    // Update Project Name in .spatialproject file
                    if (outPath.fileName.toString() == "$bundleName.spatialproject") {
                        // The match is an exact string with one space after the colon, so other
                        // formatting leaves the file unchanged. Any failure only prints a warning,
                        // and generation continues.
                        try {
                            val content = Files.readString(outPath)
                            val newContent = content.replace("\"projectName\": \"SpatialPackContent\"", "\"projectName\": \"$bundleName\"")
                            Files.writeString(outPath, newContent)
                        } catch (e: Exception) {
                            println("Warning: Failed to update project name in ${outPath.fileName}: ${e.message}")
                        }
                    }
                }
            }
        }

        // Handle custom content replacement if provided
        if (moduleName != null && contentPath != null && Files.exists(contentPath) && Files.isDirectory(contentPath)) {
            // Custom content is applied only when moduleName is given and contentPath is an
            // existing directory; otherwise this whole step is skipped without a message.
            val targetProjectName = bundleName
            // The structure is root/<moduleName>/src/main/res3d
            // Note: editor-asset is renamed to moduleName
            val res3dDir = outputDir.resolve("$moduleName/src/main/res3d")
            val targetContentDir = res3dDir.resolve(targetProjectName)
            
            // Clean existing content dir if any
            if (Files.exists(targetContentDir)) {
                // Template files already written to the bundle folder are deleted first, so they
                // never mix with the custom content.
                targetContentDir.toFile().deleteRecursively()
            }
            Files.createDirectories(targetContentDir)
            
            println("Copying custom content from $contentPath to $targetContentDir")
             // Files.walk visits the start directory first and each parent before its children, so
             // directories exist before their files are copied. Existing files are replaced, and
             // use closes the stream.
             Files.walk(contentPath).use { paths ->
                paths.forEach { source ->
                    val dest = targetContentDir.resolve(contentPath.relativize(source).toString())
                    if (Files.isDirectory(source)) Files.createDirectories(dest) else Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
                }
            }
            
            // Rename spatialproject file to match bundle name
            val spatialProjectFile = Files.list(targetContentDir).use { paths ->
                paths.filter { it.fileName.toString().endsWith(".spatialproject") }.findFirst().orElse(null)
            }
            // Only the top level of the content folder is searched, and the first entry from
            // Files.list is taken; the order is unspecified when several .spatialproject files
            // exist.
            if (spatialProjectFile != null) {
                val newProjectFile = targetContentDir.resolve("$targetProjectName.spatialproject")
                if (spatialProjectFile.fileName.toString() != newProjectFile.fileName.toString()) {
                     // Renamed to the bundle name; a file that already has that name is replaced.
                     Files.move(spatialProjectFile, newProjectFile, StandardCopyOption.REPLACE_EXISTING)
                     println("Renamed project file to ${newProjectFile.fileName}")
                }
                
                // Replace projectName string inside the file
                try {
                    val content = Files.readString(newProjectFile)
                    // This regex allows whitespace around the colon and replaces every projectName
                    // entry, whatever its old value, unlike the fixed-string rewrite applied to
                    // template copies.
                    val projectNameRegex = Regex("\"projectName\"\\s*:\\s*\"([^\"]+)\"")
                    val newContent = projectNameRegex.replace(content, "\"projectName\": \"$targetProjectName\"")
                    Files.writeString(newProjectFile, newContent)
                    println("Updated projectName to '$targetProjectName' in ${newProjectFile.fileName}")
                } catch (e: Exception) {
                    println("Warning: Failed to update projectName in ${newProjectFile.fileName}: ${e.message}")
                }
                
            } else {
                 println("Warning: No .spatialproject file found in custom content.")
            }
        }

        if (isAddModuleMode) {
             // The Kotlin DSL settings file is preferred when both exist.
             val gradleSettings = if (Files.exists(settingsFileKts)) settingsFileKts else settingsFileGroovy
             val content = Files.readString(gradleSettings)
             var newContent = content
             var modified = false
             
             // In add-module mode moduleDirs holds at most moduleName. The plugin version is
             // passed to updateConsumerDependencies only when usePrimerPlugin is set. That method
             // reads settings.gradle.kts from disk, so it sees the includes as they were before
             // this loop; it skips the new module anyway.
             moduleDirs.forEach { newModuleDir ->
                  val includeLineKts = "include(\":$newModuleDir\")"
                  // The ":name" and "name" quoted forms both count as already included. An added
                  // line always uses the include(":name") form, whichever settings file is edited.
                  if (!newContent.contains(includeLineKts) && !newContent.contains("include(\"$newModuleDir\")")) {
                      newContent += "\n$includeLineKts"
                      modified = true
                      println("Updated ${gradleSettings.fileName}: Added $includeLineKts")
                  }
                  
                  // Cross-module dependency injection: existing app modules must depend on the added module.
                  // Case 1: The added module is the one named by moduleName
                  if (moduleName != null && newModuleDir == moduleName) {
                       // Only use primerPluginVersion if primerPlugin is the chosen method
                       updateConsumerDependencies(outputDir, newModuleDir, if (usePrimerPlugin) primerPluginVersion else null)
                  }
                  // Case 2: No moduleName given; only asset modules are injected
                  else if (moduleName == null && (newModuleDir == "editor-asset" || newModuleDir.contains("asset"))) {
                       // Only apply primer plugin if chosen
                       updateConsumerDependencies(outputDir, newModuleDir, if (usePrimerPlugin) primerPluginVersion else null)
                  }
             }
             
             // The file is written once, after the loop, and only if an include was added.
             if (modified) {
                 Files.writeString(gradleSettings, newContent)
             }
        }

        // Wrapper files are written only for a new project, after all template output. In
        // add-module mode the existing wrapper is left alone.
        if (!isAddModuleMode) {
            val wrapperGenerator = WrapperGenerator()
            wrapperGenerator.generate(outputDir, distributionUrl, offline, wrapperJarPath)
        }
    }

    /**
     * For example, a templateMode "x" with no x/filelist.txt found resolves to "<sdkType>/x". The
     * fallback is not probed, so any failure surfaces when openStream reads its filelist.txt.
     */
    private fun resolveTemplateBasePath(sdkType: String, templateMode: String, minorVersion: String): String {
        // 1. If the template exists directly under templateMode, use it.
        if (templateExists(templateMode, minorVersion)) return templateMode
        
            // 2. Otherwise fall back to "<sdkType>/<templateMode>"
            return "$sdkType/$templateMode"
    }

    /**
     * True if filelist.txt exists in the local template storage for minorVersion or under
     * /templates on the classpath.
     */
    private fun templateExists(templateBasePath: String, minorVersion: String): Boolean {
        // Probe the local copy and the classpath only: a probe must not download (e.g. under --offline)
        return Files.exists(TemplateManager.getTemplateStorageDir(minorVersion).resolve("$templateBasePath/filelist.txt")) ||
            javaClass.getResource("/templates/$templateBasePath/filelist.txt") != null
    }

    /**
     * Creates missing parent directories, then writes UTF-8 text, truncating any existing file.
     */
    private fun writeText(path: Path, content: String) {
        path.parent?.let { Files.createDirectories(it) }
        Files.writeString(path, content, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
    }

    /**
     * Reads only settings.gradle.kts and returns without changes when it is absent. Each included
     * module other than the new one is resolved to a directory, with ':' mapped to '/', so
     * "feature:ui" becomes feature/ui. Only modules whose build file looks like an Android
     * application are changed.
     */
    private fun updateConsumerDependencies(outputDir: Path, newModuleName: String, primerPluginVersion: String?) {
        val settingsFile = outputDir.resolve("settings.gradle.kts")
        if (!Files.exists(settingsFile)) return
        
        val settingsContent = Files.readString(settingsFile)
        // Regex to find module includes: include(":module:name") or include(":module")
        // matches include("...") or include('...')
        val moduleRegex = Regex("include\\s*\\(\\s*[\"']:(.*?)[\"']\\s*\\)")
        val matches = moduleRegex.findAll(settingsContent)
        val modules = matches.map { it.groupValues[1] }.toList()
        
        for (moduleName in modules) {
            if (moduleName == newModuleName) continue
            
            // Check if this module is an App module or has primer plugin
            val moduleDir = outputDir.resolve(moduleName.replace(':', '/'))
            // The Kotlin build file is preferred; isKts records which syntax later insertions must
            // use.
            var buildFile = moduleDir.resolve("build.gradle.kts")
            var isKts = true
            if (!Files.exists(buildFile)) {
                buildFile = moduleDir.resolve("build.gradle")
                isKts = false
            }
            
            if (Files.exists(buildFile)) {
                var buildContent = Files.readString(buildFile)
                // App detection is a plain substring test on the build file text.
                val isApp = buildContent.contains("com.android.application") || 
                            buildContent.contains("android.application") || 
                            buildContent.contains("android-application")
                
                if (isApp) {
                     // If the plugin already appears in any of these textual forms, only an
                     // editorModule entry is added.
                     val isPrimerEnabled = buildContent.contains("com.cyvarel.spatial.primer") ||
                                           buildContent.contains("primer-gradle-plugin") ||
                                           buildContent.contains("primer {") ||
                                           (buildContent.contains("alias") && buildContent.contains("primer"))

                     if (isPrimerEnabled) {
                         addDependencyToPrimerBlock(buildFile, buildContent, newModuleName, isKts)
                     } else {
                         if (primerPluginVersion != null) {
                              // Asset modules (containing 'asset' or 'editor') go through the primer plugin,
                              // other modules get a plain implementation dependency
                              if (newModuleName.contains("asset") || newModuleName.contains("editor")) {
                                  if (isKts) {
                                      if (buildContent.contains("plugins {")) {
                                          val pluginLine = "    id(\"com.cyvarel.spatial.primer.plugin\") version \"$primerPluginVersion\""
                                          // The plugin id becomes the first line of the first
                                          // plugins block. Without a "plugins {" line, no plugin
                                          // is added, but the editorModule entry still is.
                                          buildContent = buildContent.replaceFirst(Regex("plugins\\s*\\{"), "plugins {\n$pluginLine")
                                          Files.writeString(buildFile, buildContent)
                                          println("Applied Primer plugin to ${buildFile.parent.fileName}")
                                      }
                                  } else {
                                      if (buildContent.contains("plugins {")) {
                                          val pluginLine = "    id 'com.cyvarel.spatial.primer.plugin' version '${primerPluginVersion}'"
                                          buildContent = buildContent.replaceFirst(Regex("plugins\\s*\\{"), "plugins {\n$pluginLine")
                                          Files.writeString(buildFile, buildContent)
                                          println("Applied Primer plugin to ${buildFile.parent.fileName}")
                                      }
                                  }
                                  
                                  // buildContent already holds the inserted plugin line, so this
                                  // write keeps both changes.
                                  addDependencyToPrimerBlock(buildFile, buildContent, newModuleName, isKts)
                              } else {
                                  addDependency(buildFile, buildContent, "implementation", newModuleName, isKts)
                              }
                         } else {
                             // Inject standard implementation dependency for manual-deps type
                             addDependency(buildFile, buildContent, "implementation", newModuleName, isKts)
                         }
                     }
                }
            }
        }
    }

    /**
     * Kotlin DSL output for "scene" is `    editorModule(":scene")`. The method returns early if
     * either syntax of the entry is already present.
     */
    private fun addDependencyToPrimerBlock(file: Path, content: String, moduleName: String, isKts: Boolean) {
        val dependencyLine = if (isKts) {
            "    editorModule(\":$moduleName\")"
        } else {
            "    editorModule ':$moduleName'"
        }

        if (content.contains("editorModule(\":$moduleName\")") || content.contains("editorModule ':$moduleName'")) return
        
        // Look for "primer {" block
        if (content.contains("primer {")) {
             // Inject into primer block
             // matches "primer {"
             val newContent = content.replaceFirst(Regex("primer\\s*\\{"), "primer {\n$dependencyLine")
             // The entry is inserted as the first line of the first primer block found by the
             // regex.
             Files.writeString(file, newContent)
             println("Updated ${file.parent.fileName}/${file.fileName}: Added editorModule dependency to primer block")
        } else {
             // Primer block missing: append one
             // "primer {\n    editorModule(...)\n}"
             val newBlock = "\nprimer {\n$dependencyLine\n}\n"
             // APPEND writes only the new block at the end of the file, leaving the existing text
             // as it was.
             Files.writeString(file, newBlock, StandardOpenOption.APPEND)
             println("Updated ${file.parent.fileName}/${file.fileName}: Added primer block with editorModule dependency")
        }
    }

    /**
     * For config "implementation" and module "scene", Kotlin DSL output is `
     * implementation(project(":scene"))`. The duplicate check matches that project under any
     * configuration.
     */
    private fun addDependency(file: Path, content: String, config: String, moduleName: String, isKts: Boolean) {
        val dependencyLine = if (isKts) {
            "    $config(project(\":$moduleName\"))"
        } else {
            "    $config project(':$moduleName')"
        }
        
        // Simple check to avoid duplicate (naive string check)
        if (content.contains("project(\":$moduleName\")") || content.contains("project(':$moduleName')")) return

        // Find "dependencies {"
        if (content.contains("dependencies {")) {
            // The line goes into the first dependencies block in the file, whatever block encloses
            // it.
            val newContent = content.replaceFirst(Regex("dependencies\\s*\\{"), "dependencies {\n$dependencyLine")
            Files.writeString(file, newContent)
            println("Updated ${file.parent.fileName}/${file.fileName}: Added dependency on :$moduleName")
        } else {
            // Append dependencies block if missing
            val newContent = "\ndependencies {\n$dependencyLine\n}\n"
            // Appends a new dependencies block at the end of the file, holding only this line.
            Files.writeString(file, newContent, StandardOpenOption.APPEND)
            println("Updated ${file.parent.fileName}/${file.fileName}: Added dependencies block with :$moduleName")
        }
    }

    private fun renderTemplate(context: Map<String, Any?>, minorVersion: String, template: String, outPath: Path) {
        // Renders the template with the full context, then writeText creates parent directories
        // and overwrites the output file.
        val content = templateEngine.render(template, context, minorVersion)
        writeText(outPath, content)
    }

    private fun copyTemplate(minorVersion: String, template: String, outPath: Path) {
        // Copies the template bytes unchanged, creating parent directories and replacing any
        // existing file. use closes the input stream.
        templateEngine.openStream(template, minorVersion).use { input ->
            outPath.parent?.let { Files.createDirectories(it) }
            Files.copy(input, outPath, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
