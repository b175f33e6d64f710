/*
 * Runs `project init` through CliRunner against temporary directories and checks the generated
 * project files, the fetched or bundled templates and the Gradle wrapper output. Each test calls
 * init, which always passes the same name and package and points PICO_HOME inside the test's
 * temporary directory, so any template download lands where the assertions can look. Online runs
 * reach the server at VendorServer's base URL, and runs with --offline must not create PICO_HOME
 * at all. The last test covers the refusal paths, which exit 1 without changing the target
 * directory.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText

class InitTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * A getter rather than a stored val, because tmp is a lateinit field JUnit injects after
     * construction; reading it in an initializer would throw UninitializedPropertyAccessException.
     */
    private val pico get() = tmp.resolve("pico")

    /**
     * The fixed name and package come first and the extra args follow. The env adds PICO_HOME to
     * VendorServer.env, which sets only PRIMER_CLI_BASE_URL, so online runs download from the
     * local server and unpack under tmp.
     */
    private fun init(vararg args: String): CliResult = CliRunner.run(
        "project", "init", "--name", "DemoApp", "--package", "com.example.demo", *args,
        env = VendorServer.env + mapOf("PICO_HOME" to pico.toString()),
    )

    @Test
    fun `init spatial planar renders from the downloaded templates artifact`() {
        val dir = tmp.resolve("demo")
        // Without --offline the templates are fetched; version 0.13.2 unpacks under the 0.13
        // folder of PICO_HOME, as the next asserts check.
        val r = init("--dir", "$dir", "--sdk-type", "spatial", "--template", "planar")
        assertEquals(0, r.exitCode, r.err)
        assertTrue(r.out.contains("Downloading templates version 0.13.2"), r.out)
        assertTrue(pico.resolve("0.13/templates/spatial/planar/filelist.txt").exists(), "templates unpacked into PICO_HOME")

        // The two include lines must be adjacent, in this order and joined by a single newline.
        assertTrue(dir.resolve("settings.gradle.kts").readText().contains("include(\":app\")\ninclude(\":editor-asset\")"))
        val app = dir.resolve("app/build.gradle.kts").readText()
        // The template version (0.13.2) and the BOM version written into the app (0.13.4) differ,
        // and both are pinned by these asserts.
        assertTrue(app.contains("namespace = \"com.example.demo\"") && app.contains("com.cyvarel.spatial:bom:0.13.4"), app)
        assertTrue(dir.resolve("app/src/main/java/com/example/demo/MainActivity.kt").readText().startsWith("package com.example.demo\n"))
        assertTrue(dir.resolve("editor-asset/src/main/res3d/SpatialPackContent/Sources/Scenes/Main.usda").exists())
        // gradlew must carry the executable bit, which Files.isExecutable reads from the file
        // system.
        assertTrue(Files.isExecutable(dir.resolve("gradlew")) && dir.resolve("gradlew.bat").exists())
        assertTrue(dir.resolve("gradle/wrapper/gradle-wrapper.properties").readText()
            .contains("distributionUrl=https\\://services.gradle.org/distributions/"))
        // Without --wrapper-jar the jar is absent, yet the run still exits 0 and only warns on
        // stderr, naming the option that supplies the jar.
        assertTrue(r.err.contains("gradle-wrapper.jar is missing") && r.err.contains("--wrapper-jar"), r.err)
    }

    @Test
    fun `init android compose offline renders the classpath templates and copies the wrapper jar`() {
        val dir = tmp.resolve("compose")
        // Any bytes serve as the jar; the test only checks that they are copied unchanged.
        val jar = Files.writeString(tmp.resolve("w.jar"), "jar bytes")
        val r = init(
            "--dir", "$dir", "--sdk-type", "android", "--template", "compose", "--offline",
            "--wrapper-jar", "$jar", "--distribution-url", "https://mirror.local:8443/gradle-8.9-bin.zip",
        )
        assertEquals(0, r.exitCode, r.err)
        // With --offline even the existence of PICO_HOME fails the test.
        assertFalse(pico.exists(), "nothing downloaded offline")
        assertFalse(r.out.contains("Downloading"), r.out)
        val app = dir.resolve("app/build.gradle.kts").readText()
        assertTrue(app.contains("com.android.application") && !app.contains("com.cyvarel.spatial"), app)
        assertFalse(dir.resolve("editor-asset").exists())
        assertEquals("jar bytes", dir.resolve("gradle/wrapper/gradle-wrapper.jar").readText())
        assertTrue(dir.resolve("gradle/wrapper/gradle-wrapper.properties").readText()
            .contains("distributionUrl=https\\://mirror.local\\:8443/gradle-8.9-bin.zip"))
    }

    @Test
    fun `init primer with manual deps renders the dependency lines and excludes`() {
        val dir = tmp.resolve("primer")
        // --manual-deps switches the app build from a primer plugin block to explicit dependency
        // lines, which the loop below checks one by one.
        val r = init("--dir", "$dir", "--sdk-type", "primer", "--template", "volumetric", "--manual-deps", "--offline")
        assertEquals(0, r.exitCode, r.err)
        val app = dir.resolve("app/build.gradle.kts").readText()
        for (line in listOf(
            "    implementation(platform(\"com.cyvarel.spatial:bom:0.13.4\"))",
            "    implementation(\"com.cyvarel.spatial.tracking:tracking\")",
            "    implementation(project(\":editor-asset\"))",
            "}\nconfigurations.configureEach {\n    exclude(group = \"org.jetbrains.kotlinx\", module = \"kotlinx-coroutines-debug\")",
            "    exclude(group = \"com.google.guava\", module = \"listenablefuture\")\n}",
        )) assertTrue(app.contains(line), "missing $line in\n$app")
        // Neither a primer { } block nor the plugin id may remain once dependencies are manual.
        assertFalse(app.contains("primer {") || app.contains("com.cyvarel.spatial.primer.plugin"), app)
    }

    @Test
    fun `init refuses a non-empty dir without --force and an editor template`() {
        val dir = Files.createDirectories(tmp.resolve("taken"))
        Files.writeString(dir.resolve("notes.txt"), "mine")
        // notes.txt makes the target non-empty, so without --force the run must fail before
        // writing anything.
        val refused = init("--dir", "$dir", "--sdk-type", "spatial", "--template", "planar", "--offline")
        assertEquals(1, refused.exitCode)
        assertTrue(refused.err.contains("Output directory is not empty"), refused.err)
        // The refused run leaves exactly the one file that was there before.
        assertEquals(listOf("notes.txt"), dir.toFile().list()!!.toList())
        val forced = init("--dir", "$dir", "--sdk-type", "spatial", "--template", "planar", "--offline", "--force")
        assertEquals(0, forced.exitCode, forced.err)
        // --force writes the project beside the existing content rather than clearing it.
        assertTrue(dir.resolve("settings.gradle.kts").exists() && dir.resolve("notes.txt").exists())

        val editorDir = tmp.resolve("editor")
        // Editor templates are rejected even offline and on a path that does not exist yet, and
        // the target directory is never created.
        val editor = init("--dir", "$editorDir", "--sdk-type", "spatial", "--template", "planar-editor", "--offline")
        assertEquals(1, editor.exitCode)
        assertTrue(editor.err.contains("Editor templates are not available for project initialization"), editor.err)
        assertFalse(editorDir.exists())
    }
}
