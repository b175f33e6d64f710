/*
 * Checks a project in a fixed order and stops at the first problem. It finds the application
 * module, then its manifest, then the `android:name` Application class, then that class's source
 * file, and last the `launch(::mainApp)` call. It returns at most one Finding. An empty list means
 * every check passed.
 */
package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.output.Finding
import com.cyvarel.spatial.primer.cli.output.Severity
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.streams.asSequence

/**
 * Checks the application structure that `container add` relies on: the application module
 * has `src/main/AndroidManifest.xml`, and the manifest's `<application android:name>` class
 * calls `launch(::mainApp)`.
 */
class ApplicationStructureInspector {
    fun inspect(projectPath: Path): List<Finding> {
        // The root is made absolute and normalized before walking. If the walk meets no qualifying
        // build script, the result is a single MISSING finding.
        val appModule = findAppModule(projectPath.toAbsolutePath().normalize())
            ?: return listOf(
                Finding(
                    severity = Severity.MISSING,
                    message = "Application module not found (no build.gradle(.kts) applies com.android.application).",
                    suggestion = "Suggestion: apply the com.android.application plugin in your app module's build script; 'primer-cli container add' looks for that module.",
                )
            )

        // Only the standard `src/main` manifest location is checked; other source sets are not
        // looked at.
        val manifest = appModule.resolve("src/main/AndroidManifest.xml")
        if (!manifest.exists()) {
            return listOf(
                Finding(
                    severity = Severity.MISSING,
                    message = "AndroidManifest.xml not found at $manifest",
                    suggestion = "Suggestion: add src/main/AndroidManifest.xml to the application module ($appModule).",
                )
            )
        }

        val manifestText = manifest.readText()
        // Only a double-quoted `android:name` inside the `<application` tag counts. `[^>]*` also
        // matches newlines, so the attribute may sit on a later line of the tag.
        val appClassName = Regex("<application[^>]*android:name=\"([^\"]+)\"").find(manifestText)?.groupValues?.get(1)
            ?: return listOf(
                Finding(
                    severity = Severity.MISSING,
                    message = "The <application> in $manifest declares no android:name Application class, so mainApp is never launched.",
                    suggestion = "Suggestion: declare an Application class (android:name) whose onCreate() calls launch(::mainApp), or run 'primer-cli container add' to create it.",
                )
            )

        // The package comes from the manifest's `package` attribute. If that is absent, it comes
        // from a `namespace` in build.gradle.kts and then build.gradle; the regex accepts both
        // `namespace = "x"` and `namespace 'x'`. If neither gives one, the package is empty.
        val pkg = Regex("package=\"([^\"]+)\"").find(manifestText)?.groupValues?.get(1)
            ?: listOf("build.gradle.kts", "build.gradle").map { appModule.resolve(it) }.filter { it.exists() }
                .firstNotNullOfOrNull { Regex("namespace\\s*=?\\s*['\"]([^'\"]+)['\"]").find(it.readText())?.groupValues?.get(1) }
            ?: ""
        // With pkg "com.x": ".App" becomes "com.x.App", "App" becomes "com.x.App", and "com.y.App"
        // is kept as is. With an empty pkg, ".App" stays ".App".
        val fullClassName = when {
            appClassName.startsWith(".") -> pkg + appClassName
            appClassName.contains(".") || pkg.isEmpty() -> appClassName
            else -> "$pkg.$appClassName"
        }

        val source = findClassSource(appModule, fullClassName)
            ?: return listOf(
                Finding(
                    severity = Severity.MISSING,
                    message = "Application class $fullClassName (from $manifest) has no source file in the application module.",
                    suggestion = "Suggestion: add $fullClassName under src/main/java or src/main/kotlin and call launch(::mainApp) in its onCreate().",
                )
            )

        // This is a plain substring test on the source text, not a parse of onCreate.
        if (!source.readText().contains("launch(::mainApp)")) {
            return listOf(
                Finding(
                    severity = Severity.WARN,
                    message = "Application class $fullClassName does not call launch(::mainApp) ($source).",
                    suggestion = "Suggestion: call launch(::mainApp) in $fullClassName.onCreate(), or run 'primer-cli container add' to register it.",
                )
            )
        }
        return emptyList()
    }

    // ContainerAddCommand's rule, minus plugin declarations marked `apply false` (a root build script).
    private fun findAppModule(root: Path): Path? = Files.walk(root).use { stream ->
        stream.asSequence()
            .filter { it.fileName.toString() == "build.gradle.kts" || it.fileName.toString() == "build.gradle" }
            .filter {
                // Lines such as `id("com.android.application") apply false` or `apply(false)` are
                // dropped first. That way a root script that only declares the plugin is not taken
                // for the application module.
                val content = Files.readAllLines(it).filterNot { line -> line.contains(Regex("\\bapply\\s*\\(?\\s*false")) }.joinToString("\n")
                // Any one of the three substrings is enough. The first matching script in walk
                // order wins, and its parent directory becomes the module.
                content.contains("com.android.application") || content.contains("applicationId") || content.contains("android.application")
            }
            .map { it.parent }
            .firstOrNull()
    }

    /**
     * "com.x.App" is split into package "com.x" and class "App", and the search looks in
     * src/main/java/com/x and src/main/kotlin/com/x. A name with no dot gives an empty package, so
     * the source roots themselves are searched.
     */
    private fun findClassSource(appModule: Path, fullClassName: String): Path? {
        val packageName = fullClassName.substringBeforeLast('.', "")
        val className = fullClassName.substringAfterLast('.')
        // The `\b` keeps "class AppHelper" from matching when the class is "App".
        val classRegex = Regex("class\\s+" + Regex.escape(className) + "\\b")
        // Only files directly in the package directory are read, not subfolders. Files named after
        // the class, such as App.kt, are tried first, and the first file declaring the class is
        // returned.
        return listOf("src/main/java", "src/main/kotlin")
            .map { appModule.resolve(it).resolve(packageName.replace('.', '/')) }
            .filter { it.isDirectory() }
            .flatMap { dir -> Files.list(dir).use { s -> s.asSequence().toList() } }
            .filter { it.isRegularFile() && (it.extension == "kt" || it.extension == "java") }
            .sortedBy { if (it.fileName.toString().substringBeforeLast('.') == className) 0 else 1 }
            .firstOrNull { classRegex.containsMatchIn(it.readText()) }
    }
}
