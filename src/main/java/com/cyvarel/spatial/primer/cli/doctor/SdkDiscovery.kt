package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.context.GlobalContext
import java.io.File

/**
 * The home directory can be passed in, so the search root is not fixed to user.home.
 */
class SdkDiscovery(private val homeDir: File = File(System.getProperty("user.home"))) {
    fun discover(): List<File> {
        if (!homeDir.exists() || !homeDir.isDirectory) return emptyList()

        val matches = mutableListOf<File>()

        // Descends at most four levels, skips dot-directories and ignores unreadable ones, so one
        // failure never stops the walk.
        homeDir.walkTopDown()
            .maxDepth(4)
            .onEnter { dir ->
                !dir.name.startsWith(".")
            } // Skip hidden directories
            .onFail { _, _ -> }
            .forEach { file ->
                if (file.isDirectory) {
                    // Truncate path for display
                    val absolutePath = file.absolutePath
                    // Paths over 50 characters keep their last 47 after "...", giving exactly 50
                    // characters.
                    val displayPath =
                        if (absolutePath.length > 50) {
                            "..." + absolutePath.takeLast(47)
                        } else {
                            absolutePath
                        }

                    if (!GlobalContext.isJsonMode) {
                        // Overwrite the current line with the searched path
                        print("\r\u001b[90mSearching: $displayPath\u001b[0m\u001b[K")
                    }

                    // A matched root is still descended into, so nested roots are also listed.
                    if (isSdkRoot(file)) {
                        matches.add(file)
                    }
                }
            }

        if (!GlobalContext.isJsonMode) {
            print("\r\u001b[K") // Clear the progress line at the end
        }

        return matches
    }

    private fun isValidPicoComponent(componentDir: File): Boolean {
        if (!componentDir.exists() || !componentDir.isDirectory) return false
        val packageXml = File(componentDir, "package.xml")
        if (!packageXml.exists()) return false
        
        return try {
            // Lowercasing makes the "pico" check case-insensitive; any read error counts as not
            // valid.
            val content = packageXml.readText().lowercase()
            content.contains("pico")
        } catch (e: Exception) {
            false
        }
    }

    internal fun isSdkRoot(dir: File): Boolean {
        // Rule 1: the directory holds the Spatial Editor app bundle
        val isAppBundle = File(dir, "Spatial Editor.app").exists()

        if (isAppBundle) return true

        // Rule 2: a child directory holds a valid Pico component whose package.xml mentions Pico
        val children = dir.listFiles() ?: return false

        return children.any { child ->
            if (child.isDirectory) {
                // Must contain either a valid "editor" or "emulator" component with package.xml referencing Pico
                val hasValidEditor = isValidPicoComponent(File(child, "editor"))
                val hasValidEmulator = isValidPicoComponent(File(child, "emulator"))
                
                hasValidEditor || hasValidEmulator
            } else false
        }
    }
}
