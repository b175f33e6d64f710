/*
 * Removes one module from a Gradle project root. It works out the module's directory name from the
 * positional argument, the --name option or a prompt, and asks for confirmation unless --force is
 * set. It then takes the include out of the settings file, deletes dependency lines naming the
 * module from other build files, and deletes the directory, in that order. Every check that throws
 * a UsageError runs before any file is changed. The helpers after run() share no state and receive
 * the resolved name as a parameter.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.Banner
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

class RemoveCommand : CliktCommand(name = "remove", help = "Remove a module from the project") {
    /**
     * Must be an existing directory if given; the settings-file check and every later path are
     * resolved against it.
     */
    private val dir: Path by option("--dir", help = "Project directory")
        .path(canBeFile = false, canBeDir = true)
        .default(Path.of("."))
    /**
     * Bundle-style name; it is kebab-cased to derive the directory name, e.g. "MyBundle" becomes
     * "my-bundle".
     */
    private val nameOption: String? by option("--name", help = "Module name to remove")
    private val moduleNameOption: String? by argument(name = "module", help = "Exact module directory name").optional()
    private val force: Boolean by option("--force", help = "Skip confirmation").flag()

    // Converts camelCase / PascalCase boundaries to dashes, then lowercases
    private fun String.toKebabCase(): String =
        Regex("([a-z])([A-Z]+)").replace(this, "$1-$2").lowercase()

    override fun run() {
        // In JSON mode this command prints the unsupported-output message and stops before any
        // check or change.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }
        
        val nameOpt = nameOption
        val moduleOpt = moduleNameOption
        
        if (!GlobalContext.isJsonMode) Banner.print()
        
        // A directory counts as a project root only if it holds settings.gradle.kts or
        // settings.gradle.
        val isRoot = dir.resolve("settings.gradle.kts").exists() || dir.resolve("settings.gradle").exists()
        if (!isRoot) {
            throw UsageError("Current directory is not a project root (missing settings.gradle(.kts)).")
        }

        // Conflict check
        if (nameOpt != null && moduleOpt != null) {
            val derived = nameOpt.toKebabCase()
            // The comparison is exact and case-sensitive, and it runs before any directory lookup:
            // --name MyBundle with argument my-bundle passes, but with My-Bundle it throws.
            if (derived != moduleOpt) {
                throw UsageError("The derived module name '$derived' from --name does not match the provided --module-name '$moduleOpt'. Please specify only one or ensure they match.")
            }
        }

        var targetModuleName = moduleOpt
        var inputBundleName: String? = null
        
        if (targetModuleName == null) {
            if (nameOpt != null) {
                // Module directory name is derived from the bundle name
                targetModuleName = nameOpt.toKebabCase()
                inputBundleName = nameOpt
            } else {
                // Nothing given: prompt for the name to look for
                val input = PromptUtils.promptText("Module name to remove")
                    ?: throw UsageError("Module name is required")
                inputBundleName = input
                
                // Priority 1: Exact Match (Case-insensitive)
                val actualName = findActualModuleName(dir, input)
                if (actualName != null) {
                    targetModuleName = actualName
                    if (actualName != input) {
                        println("Found module directory '$actualName' (matching input '$input').")
                    }
                } else {
                    // Priority 2: Kebab Case
                    val derived = input.toKebabCase()
                    val actualDerivedName = findActualModuleName(dir, derived)
                    if (actualDerivedName != null) {
                        targetModuleName = actualDerivedName
                        println("Found module directory '$actualDerivedName' (derived from '$input').")
                    } else {
                        // Nothing matched, so the raw input is kept and the existence check below
                        // throws for it.
                        targetModuleName = input
                    }
                }
            }
        } else {
            // moduleOpt provided. Let's try to find it case-insensitively too.
            val actualName = findActualModuleName(dir, targetModuleName!!)
            // If there is no case-insensitive match, the name as given goes on to the existence
            // check.
            if (actualName != null) {
                targetModuleName = actualName
            }
            if (nameOpt != null) {
                inputBundleName = nameOpt
            }
        }

        // Every branch above either assigns a non-null name or throws.
        val moduleDir = dir.resolve(targetModuleName!!)

        if (!moduleDir.exists() || !moduleDir.isDirectory()) {
            // The hint about the directory name is given only when the name came from --name
            // alone.
            if (nameOpt != null && moduleOpt == null) {
                throw UsageError("Module directory '$targetModuleName' (derived from bundle name '$nameOpt') not found. If the module directory name is different, please use --module-name.")
            } else {
                throw UsageError("Module directory '$targetModuleName' not found in project root.")
            }
        }

        if (!force) {
            // The bundle wording is used only when the user's input differs from the resolved
            // directory name.
            val promptMsg = if (inputBundleName != null && inputBundleName != targetModuleName) {
                "Are you sure you want to remove bundle \"$inputBundleName\" (module '$targetModuleName') and its directory? [y/N]"
            } else {
                "Are you sure you want to remove module '$targetModuleName' and its directory? [y/N]"
            }
            
            // Empty input takes the default "N". Only "y" or "Y" confirms, so "yes" cancels.
            val confirm = PromptUtils.promptText(promptMsg, "N")?.lowercase()
            if (confirm != "y") {
                println("Operation cancelled.")
                return
            }
        }

        println("Removing module '$targetModuleName'...")
        
        // 1. Update settings.gradle
        val settingsFile = if (dir.resolve("settings.gradle.kts").exists()) {
            dir.resolve("settings.gradle.kts")
        } else {
            dir.resolve("settings.gradle")
        }
        // The .kts file is preferred when both exist, the same files the root check accepted.
        updateSettings(settingsFile, targetModuleName!!)

        // 2. Update build.gradle(.kts) files
        updateDependencies(dir, targetModuleName!!)

        // 3. Delete directory
        deleteDirectory(moduleDir)

        println("Module '$targetModuleName' removed successfully.")
    }

    private fun findActualModuleName(root: Path, inputName: String): String? {
        return try {
            // Any failure to list the directory yields null. If several directories differ only in
            // case, the first one listed wins.
            root.listDirectoryEntries().find { it.isDirectory() && it.fileName.toString().equals(inputName, ignoreCase = true) }?.fileName?.toString()
        } catch (e: Exception) {
            null
        }
    }

    private fun updateSettings(file: Path, moduleName: String) {
        // A missing file is skipped with no warning.
        if (!file.exists()) return
        var content = Files.readString(file)
        val lines = content.lines().toMutableList()
        
        // Match include("module") or include(":module")
        val escapedName = Regex.escape(moduleName)
        // For module core this matches include("core") and include(':core'), with the closing
        // parenthesis right after the name.
        val includePattern = Regex("""include\s*\(["']:?$escapedName["']\)""")
        val includePatternGroovy = Regex("""include\s+['"]:?$escapedName['"]""")
        // Groovy include listing further modules after this one: only this entry goes
        val includePatternGroovyFirst = Regex("""(include\s+)['"]:?$escapedName['"]\s*,\s*""")
        
        var modified = false
        val iterator = lines.listIterator()
        while (iterator.hasNext()) {
            val line = iterator.next()
            if (includePattern.containsMatchIn(line) || includePatternGroovy.containsMatchIn(line)) {
                // For `include 'core', 'app'`, group 1 keeps "include " and the first entry is
                // dropped, leaving `include 'app'`. If no comma follows, the replace leaves the
                // line unchanged and the whole line is removed.
                val rest = includePatternGroovyFirst.replace(line, "$1")
                if (rest != line) iterator.set(rest) else iterator.remove()
                modified = true
                println("Removed include from ${file.fileName}")
            }
        }
        
        if (modified) {
            // lines() splits on any line terminator and the join uses "\n", so a trailing newline
            // survives as a final empty element.
            Files.writeString(file, lines.joinToString("\n"))
        } else {
            println("Warning: Could not find include statement for '$moduleName' in ${file.fileName}")
        }
    }

    private fun updateDependencies(projectRoot: Path, moduleName: String) {
        // The whole tree under the root is walked. Build files in any directory named like the
        // module, at any depth, are skipped, as are files under root/moduleName, which is deleted
        // afterwards anyway.
        Files.walk(projectRoot).use { stream ->
            stream.forEach { path ->
                if (path.fileName.toString() == "build.gradle.kts" || path.fileName.toString() == "build.gradle") {
                    // Skip the module's own build.gradle
                    if (path.parent.fileName.toString() == moduleName) return@forEach
                    // Skip files in the module's directory
                    if (path.toAbsolutePath().startsWith(projectRoot.resolve(moduleName).toAbsolutePath())) return@forEach

                    removeDependency(path, moduleName)
                }
            }
        }
    }

    private fun removeDependency(file: Path, moduleName: String) {
        var content = Files.readString(file)
        val lines = content.lines().toMutableList()
        var modified = false
        
        // Match project("module") or project(":module"), and the editorModule equivalents
        val escapedName = Regex.escape(moduleName)
        val patterns = listOf(
            Regex("""project\s*\(["']:?$escapedName["']\)"""),
            Regex("""project\s+['"]:?$escapedName['"]"""),
            Regex("""editorModule\s*\(["']:?$escapedName["']\)"""),
            Regex("""editorModule\s+['"]:?$escapedName['"]""")
        )

        val iterator = lines.iterator()
        while (iterator.hasNext()) {
            val line = iterator.next()
            // The whole line goes, e.g. `implementation(project(":core"))`, including any other
            // text on that line.
            if (patterns.any { it.containsMatchIn(line) }) {
                iterator.remove()
                modified = true
                println("Removed dependency from ${file.parent.fileName}/${file.fileName}")
            }
        }
        
        // The file is rewritten only when a line was removed, so untouched build files keep their
        // original line endings.
        if (modified) {
            Files.writeString(file, lines.joinToString("\n"))
        }
    }

    private fun deleteDirectory(dir: Path) {
        // A parent path sorts before its children, so reverse order deletes files before the
        // directories that contain them. Files.delete would fail on a non-empty directory.
        Files.walk(dir).use { stream ->
            stream.sorted(Comparator.reverseOrder())
                .forEach { Files.delete(it) }
        }
        println("Deleted directory: $dir")
    }
}
