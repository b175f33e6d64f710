/*
 * Builds a minimal Android Gradle project under a temporary directory and runs `project usesdk
 * spatial` on it through CliRunner. write creates each file with its indentation trimmed and a
 * trailing newline. snapshot reads every regular file into a map from relative path to text, so
 * the state after a second run can be compared with the state after the first. The first test
 * checks what the command adds to the app build, the version catalog and the settings, and that
 * the root build stays unchanged; the second checks the refusal when no settings file exists.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

class UseSdkTest {
    @TempDir
    lateinit var dir: Path

    private fun write(rel: String, text: String) {
        Files.createDirectories(dir.resolve(rel).parent)
        Files.writeString(dir.resolve(rel), text.trimIndent() + "\n")
    }

    /**
     * Files.walk returns a stream that holds open directory handles, so use closes it before the
     * texts are read.
     */
    private fun snapshot(): Map<String, String> =
        Files.walk(dir).use { s -> s.filter { Files.isRegularFile(it) }.toList() }
            .associate { dir.relativize(it).toString() to it.readText() }

    @Test
    fun `usesdk adds the SDK to a standard Android project and a second run changes nothing`() {
        write("settings.gradle.kts", """
            pluginManagement {
                repositories {
                    google()
                    gradlePluginPortal()
                }
            }
            rootProject.name = "My Application"
            include(":app")
        """)
        val rootBuild = """
            plugins {
                alias(libs.plugins.android.application) apply false
                alias(libs.plugins.kotlin.android) apply false
            }
        """
        // Kept in a variable so the file can be compared exactly after the run.
        write("build.gradle.kts", rootBuild)
        write("gradle/libs.versions.toml", """
            [versions]
            agp = "8.7.3"

            [libraries]

            [plugins]
            android-application = { id = "com.android.application", version.ref = "agp" }
        """)
        write("app/build.gradle.kts", """
            plugins {
                alias(libs.plugins.android.application)
            }

            android {
                namespace = "com.example.myapplication"
            }

            dependencies {
                implementation("androidx.activity:activity-compose:1.9.3")
            }
        """)

        val first = CliRunner.run("project", "usesdk", "spatial", "--dir", "$dir")
        assertEquals(0, first.exitCode, first.err)
        assertTrue(first.out.contains("Found app module: app"), first.out)
        // Applies the same trimming and trailing newline as write, so this passes only if the root
        // build is left untouched.
        assertEquals(rootBuild.trimIndent() + "\n", dir.resolve("build.gradle.kts").readText())
        val app = dir.resolve("app/build.gradle.kts").readText()
        // Each part is matched as exact text, including four-space indentation and newline
        // placement.
        for (part in listOf(
            "android {\n    buildFeatures {\n        compose = true\n    }",
            "dependencies {\n    // Spatial SDK\n    implementation(platform(libs.spatial.bom))",
            "implementation(libs.spatial.tracking)",
            "exclude(\"androidx.compose.ui\", \"ui-graphics\")",
        )) assertTrue(app.contains(part), "missing $part in\n$app")
        val toml = dir.resolve("gradle/libs.versions.toml").readText()
        // The catalog gains a spatialBom version of 0.13.4 and a spatial-bom library entry.
        assertTrue(toml.contains("spatialBom = \"0.13.4\"") && toml.contains("spatial-bom = { group = \"com.cyvarel.spatial\""), toml)
        assertTrue(dir.resolve("settings.gradle.kts").readText().contains("repositories {\n        maven { url = uri("))

        val before = snapshot()
        val second = CliRunner.run("project", "usesdk", "spatial", "--dir", "$dir")
        assertEquals(0, second.exitCode, second.err)
        // Equal maps mean the second run added, removed and changed no file.
        assertEquals(before, snapshot())
    }

    @Test
    fun `usesdk without a settings file is refused`() {
        // An app module exists but no settings file does, so the command must stop with exit 1.
        write("app/build.gradle.kts", "plugins { id(\"com.android.application\") }")
        val r = CliRunner.run("project", "usesdk", "spatial", "--dir", "$dir")
        assertEquals(1, r.exitCode)
        assertTrue(r.err.contains("Could not find settings.gradle.kts or settings.gradle"), r.err)
    }
}
