/*
 * Checks the `doctor` command end to end on projects made by `project init`, editing build files
 * and the manifest in place to move findings between MISSING, WARN and clean. Reports are read
 * both as aligned text lines and as JSON with findings and detected versions. --strict turns a
 * remaining warning into exit code 1. The --full case reads versions through the Gradle wrapper
 * copied from stubs. The sdk case lays out a PICO home with `tools install` against VendorServer,
 * then reads it and rewrites the shell profile.
 */
package com.cyvarel.spatial.primer.cli

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class DoctorTest {
    /**
     * Creates a spatial volumetric project named Demo under dir/demo with --offline; a non-zero
     * exit fails the test with both streams shown.
     */
    private fun initProject(dir: Path): Path {
        val project = dir.resolve("demo")
        val init = CliRunner.run(
            "project", "init", "--dir", project.toString(), "--name", "Demo", "--package", "com.ex.demo",
            "--sdk-type", "spatial", "--template", "volumetric", "--offline",
        )
        assertEquals(0, init.exitCode, init.out + init.err)
        return project
    }

    @Test
    fun `doctor on a project from project init`(@TempDir dir: Path) {
        val project = initProject(dir)
        val result = CliRunner.run("doctor", "--dir", project.toString())
        assertEquals(0, result.exitCode, result.err)
        // The padded labels and the file:line source are part of the text format, so a change to
        // the column width breaks these checks.
        assertTrue(result.out.contains("Kotlin                : 2.1.21 (build.gradle.kts:3)"), result.out)
        assertTrue(result.out.contains("Spatial SDK           : 0.13.4 (app/build.gradle.kts:"), result.out)
        assertFalse(result.out.contains("mismatch"), result.out)
        // A fresh init registers no Application class, which doctor reports as MISSING without
        // failing the run.
        assertTrue(result.out.contains("[MISSING] The <application>"), "no Application class yet:\n${result.out}")

        // The structure container add leaves behind: an Application class that launches mainApp.
        val manifest = project.resolve("app/src/main/AndroidManifest.xml").toFile()
        // Registering .DemoApp on <application>, together with a class that calls
        // launch(::mainApp), is what clears that finding.
        manifest.writeText(manifest.readText().replace("<application ", "<application android:name=\".DemoApp\" "))
        project.resolve("app/src/main/java/com/ex/demo/DemoApp.kt").toFile().writeText(
            "package com.ex.demo\n\nclass DemoApp : Application() {\n    override fun onCreate() {\n        super.onCreate()\n        launch(::mainApp)\n    }\n}\n"
        )
        // With --strict, exit 0 here means no WARN or MISSING remains.
        val clean = CliRunner.run("doctor", "--dir", project.toString(), "--strict")
        assertEquals(0, clean.exitCode, clean.out)
        assertFalse(clean.out.contains("[MISSING]") || clean.out.contains("[WARN]"), clean.out)
    }

    @Test
    fun `a mismatched Kotlin version is a WARN in text and JSON, and --strict exits 1`(@TempDir dir: Path) {
        val project = initProject(dir)
        val build = project.resolve("build.gradle.kts").toFile()
        // The search text must match what init writes exactly; if it does not, replace changes
        // nothing and the mismatch assertions below fail.
        build.writeText(build.readText().replace("kotlin.android\") version \"2.1.21\"", "kotlin.android\") version \"2.0.0\""))

        val text = CliRunner.run("doctor", "--dir", project.toString())
        // Without --strict, a WARN still exits 0.
        assertEquals(0, text.exitCode, text.err)
        assertTrue(text.out.contains("[WARN]") && text.out.contains("Kotlin version mismatch: detected 2.0.0, recommended 2.1.21"), text.out)

        // The global --json flag before the command and --format json after it must give the same
        // report.
        for (args in listOf(listOf("--json", "doctor"), listOf("doctor", "--format", "json"))) {
            // --dir is appended after either form, so the JSON flag works in both positions.
            val result = CliRunner.run(*(args + listOf("--dir", project.toString())).toTypedArray())
            val report = Json.parseToJsonElement(result.out).jsonObject
            val finding = report["findings"]!!.jsonArray.map { it.jsonObject }
                .single { it["message"]!!.jsonPrimitive.content.startsWith("Kotlin version mismatch") }
            assertEquals("WARN", finding["severity"]!!.jsonPrimitive.content, "$args")
            // detected.kotlinVersion is an object, and its value field holds the parsed version.
            assertEquals("2.0.0", report["detected"]!!.jsonObject["kotlinVersion"]!!.jsonObject["value"]!!.jsonPrimitive.content)
        }

        val strict = CliRunner.run("doctor", "--dir", project.toString(), "--strict")
        assertEquals(1, strict.exitCode, strict.out)
    }

    @Test
    fun `doctor --full reads versions through the project's Gradle wrapper`(@TempDir dir: Path) {
        val project = initProject(dir)
        // REPLACE_EXISTING overwrites the gradlew that init wrote with the one from stubs.
        Files.copy(CliRunner.projectRoot.resolve("stubs/gradlew"), project.resolve("gradlew"), StandardCopyOption.REPLACE_EXISTING)
        val build = project.resolve("app/build.gradle.kts").toFile()
        // The extra dependency gives the Compose Runtime line a version to resolve.
        build.writeText(build.readText().replace("dependencies {", "dependencies {\n    implementation(\"androidx.compose.runtime:runtime:1.8.2\")"))

        // --dir is relative here and is resolved against dir as the working directory.
        val result = CliRunner.run("doctor", "--dir", project.fileName.toString(), "--full", dir = dir)
        assertEquals(0, result.exitCode, result.err)
        // Gradle progress goes to err, while the version table goes to out.
        assertTrue(result.err.contains("Gradle resolve done (exit=0, selectedModule=:app, configs=debugCompileClasspath)"), result.err)
        for (line in listOf("Kotlin                : 2.1.21 (Gradle)", "Spatial SDK           : 0.13.4 (Gradle)", "Compose Runtime Module: 1.8.2 (Gradle)")) {
            assertTrue(result.out.contains(line), "missing '$line':\n${result.out}")
        }
    }

    @Test
    fun `doctor outside a Gradle project root is a usage error`(@TempDir dir: Path) {
        val result = CliRunner.run("doctor", "--dir", dir.toString())
        // An empty folder has no settings.gradle(.kts), which doctor refuses with exit 1.
        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("missing settings.gradle(.kts)"), result.err)
    }

    @Test
    fun `doctor sdk reports a PICO home laid out by tools install and sets the home`(@TempDir home: Path) {
        val picoHome = home.resolve(".pico")
        // Both artifacts go into the same .pico folder, so the JSON below lists exactly editor and
        // emulator, in that order.
        for (artifact in listOf("editor", "emulator")) {
            val install = CliRunner.run(
                "tools", "install", "--artifact", artifact, "--source", "global", "--latest", "--accept-license",
                "--location", picoHome.toString(), env = VendorServer.env, home = home,
            )
            assertEquals(0, install.exitCode, install.out + install.err)
        }

        val text = CliRunner.run("doctor", "sdk", home = home)
        assertEquals(0, text.exitCode, text.err)
        assertTrue(text.out.contains("- $picoHome (PICO home)"), text.out)
        // A component line shows its name, a three-part version and a path ending in the name.
        assertTrue(Regex("""editor\s+\d+\.\d+\.\d+\s+\S*editor""").containsMatchIn(text.out), text.out)

        val json = Json.parseToJsonElement(CliRunner.run("--json", "doctor", "sdk", home = home).out).jsonObject
        assertTrue(json["found"]!!.jsonPrimitive.boolean)
        val sdk = json["sdks"]!!.jsonArray.single().jsonObject
        assertTrue(sdk["isPicoHome"]!!.jsonPrimitive.boolean)
        val components = sdk["versions"]!!.jsonArray.single().jsonObject["components"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("editor", "emulator"), components.map { it["name"]!!.jsonPrimitive.content })
        assertTrue(components.all { it["version"]!!.jsonPrimitive.content.matches(Regex("""\d+\.\d+\.\d+""")) }, "$components")

        val bashrc = home.resolve(".bashrc").toFile()
        // The alias line must survive untouched; only the PICO_HOME export is rewritten.
        bashrc.writeText("alias ll='ls -l'\nexport PICO_HOME=\"/old\"\n")
        val set = CliRunner.run(
            "--json", "doctor", "sdk", "--set-home", home.resolve("sdk").toString(),
            env = mapOf("SHELL" to "/bin/bash", "PICO_HOME" to "/old"), home = home,
        )
        val result = Json.parseToJsonElement(set.out).jsonObject
        assertTrue(result["success"]!!.jsonPrimitive.boolean, set.out)
        assertEquals("/old", result["oldPath"]!!.jsonPrimitive.content)
        // The export keeps its quoting and its place in the file, with the new path in place of
        // /old.
        assertEquals("alias ll='ls -l'\nexport PICO_HOME=\"${home.resolve("sdk")}\"\n", bashrc.readText())
    }
}
