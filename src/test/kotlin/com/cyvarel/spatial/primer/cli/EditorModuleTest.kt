/*
 * Drives `editor-module` add, import and remove, both against projects from `project init` and
 * against bare folders. Each case checks the files left in the module, in settings.gradle(.kts)
 * and in app/build.gradle.kts. Every call goes through run, which shares one PICO home and the
 * vendor server settings across the class. run fails the test on a non-zero exit unless told not
 * to. Prompts are answered through stdin, and remove is always run with --force. The later tests
 * cover settings files that are missing or written in Groovy, and contradicting arguments.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.appendText
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class EditorModuleTest {
    companion object {
        /** One PICO home for the class: the first `project init` downloads the templates into it. */
        private val env by lazy { VendorServer.env + mapOf("PICO_HOME" to createTempDirectory("pico").toString()) }
    }

    /**
     * input is fed to stdin for prompts; ok = false lets a test assert on a failing exit code
     * itself.
     */
    private fun run(vararg args: String, input: String = "", ok: Boolean = true): CliResult =
        CliRunner.run(*args, env = env, input = input).also {
            if (ok) assertEquals(0, it.exitCode, it.out + it.err)
        }

    /**
     * Each call gets its own temp parent, so tests never share a project; the planar template
     * already links an editor-asset module.
     */
    private fun initProject(): Path = createTempDirectory("em").resolve("demo").also {
        run("project", "init", "--dir", it.toString(), "--name", "Demo", "--package", "com.acme.demo",
            "--sdk-type", "spatial", "--template", "planar")
    }

    @Test
    fun `add copies the editor asset module and links it, keeps it without --force, remove by argument`() {
        val dir = initProject()
        val out = run("editor-module", "add", "--dir", dir.toString(), "--name", "MapleAsset", "--template", "volumetric").out
        assertTrue(out.contains("Template         : volumetric-editor") && out.contains("Editor Module added successfully!"), out)
        // The module folder is --name lower-cased with a hyphen before each inner capital:
        // MapleAsset becomes maple-asset.
        val module = dir.resolve("maple-asset")
        val project = module.resolve("src/main/res3d/MapleAsset/MapleAsset.spatialproject")
        assertTrue(project.readText().contains("\"projectName\": \"MapleAsset\""), project.readText())
        assertTrue(module.resolve("src/main/res3d/MapleAsset/Sources/Scenes/Main.usda").exists())
        assertTrue(module.resolve("build.gradle.kts").readText().contains("name = \"MapleAsset\""))
        assertTrue(dir.resolve("settings.gradle.kts").readText().contains("include(\":maple-asset\")"))
        assertTrue(dir.resolve("app/build.gradle.kts").readText().contains("implementation(project(\":maple-asset\"))"))

        // The marker shows whether the second add overwrote the module.
        module.resolve("build.gradle.kts").appendText("// mine")
        // Without --force, answering n to the overwrite prompt must cancel and leave the folder
        // untouched.
        val again = run("editor-module", "add", "--dir", dir.toString(), "--name", "MapleAsset", "--template", "planar", input = "n\n")
        assertTrue(again.out.contains("Operation cancelled."), again.out)
        assertTrue(module.resolve("build.gradle.kts").readText().endsWith("// mine"))

        run("editor-module", "remove", "maple-asset", "--dir", dir.toString(), "--force")
        assertFalse(module.exists())
        assertFalse(dir.resolve("settings.gradle.kts").readText().contains("maple-asset"))
        val app = dir.resolve("app/build.gradle.kts").readText()
        assertFalse(app.contains("maple-asset"), app)
        // Only the removed module's link goes; the editor-asset dependency from the planar
        // template stays.
        assertTrue(app.contains("implementation(project(\":editor-asset\"))"), app)
    }

    @Test
    fun `import puts the given content in the bundle folder, remove by --name`() {
        val dir = initProject()
        val content = createTempDirectory("content").resolve("Orchard")
        content.resolve("Sources/Scenes").createDirectories()
        content.resolve("Orchard.spatialproject").writeText("{ \"projectName\": \"Orchard\" }")
        content.resolve("Sources/Scenes/Tree.usda").writeText("#usda 1.0")
        val out = run("editor-module", "import", "--content", content.toString(), "--dir", dir.toString(),
            "--package", "com.acme.orchard", input = "\n\n").out
        // The project name is taken from the .spatialproject file in the content folder.
        assertTrue(out.contains("Detected Editor Project Name from content: Orchard") && out.contains("Module imported successfully!"), out)
        val bundle = dir.resolve("orchard/src/main/res3d/Orchard")
        assertTrue(bundle.resolve("Sources/Scenes/Tree.usda").exists())
        // The given content replaces the template scene, so no Main.usda is added beside
        // Tree.usda.
        assertFalse(bundle.resolve("Sources/Scenes/Main.usda").exists())
        assertTrue(bundle.resolve("Orchard.spatialproject").readText().contains("\"projectName\": \"Orchard\""))
        // The namespace appends editorAsset to --package.
        assertTrue(dir.resolve("orchard/build.gradle.kts").readText().contains("namespace = \"com.acme.orchard.editorAsset\""))
        assertTrue(dir.resolve("settings.gradle.kts").readText().contains("include(\":orchard\")"))
        assertTrue(dir.resolve("app/build.gradle.kts").readText().contains("implementation(project(\":orchard\"))"))

        // --name Orchard resolves to the same orchard module that passing it as an argument would.
        run("editor-module", "remove", "--name", "Orchard", "--dir", dir.toString(), "--force")
        assertFalse(dir.resolve("orchard").exists())
        assertFalse(dir.resolve("settings.gradle.kts").readText().contains("orchard"))
        assertFalse(dir.resolve("app/build.gradle.kts").readText().contains("orchard"))
    }

    @Test
    fun `import into a folder without a settings file keeps app apart and takes the content`() {
        // The readme makes the folder non-empty, but it has no settings file.
        val dir = createTempDirectory("plain").also { it.resolve("readme.txt").writeText("x") }
        val content = createTempDirectory("content").resolve("Orchard")
        content.resolve("Sources").createDirectories()
        content.resolve("Orchard.spatialproject").writeText("{ \"projectName\": \"Orchard\" }")
        content.resolve("Sources/Tree.usda").writeText("#usda 1.0")
        run("editor-module", "import", "--content", "$content", "--dir", "$dir", "--package", "com.acme.orchard", input = "\n\n")
        // Import writes a settings file listing app before the new module, and creates an app
        // module with a manifest; the imported module gets none.
        assertTrue(dir.resolve("settings.gradle.kts").readText().contains("include(\":app\")\ninclude(\":orchard\")"))
        assertTrue(dir.resolve("app/src/main/AndroidManifest.xml").exists())
        assertFalse(dir.resolve("orchard/src/main/AndroidManifest.xml").exists())
        assertTrue(dir.resolve("orchard/src/main/res3d/Orchard/Sources/Tree.usda").exists())
    }

    @Test
    fun `remove keeps the other modules of a Groovy include line`() {
        val dir = createTempDirectory("groovy").also { it.resolve("maple-asset").createDirectories() }
        // A Groovy include that lists two modules on one line.
        dir.resolve("settings.gradle").writeText("include ':maple-asset', ':app'\n")
        run("editor-module", "remove", "maple-asset", "--dir", "$dir", "--force")
        // Only the removed entry leaves the line; the rest of the line and its newline are kept.
        assertEquals("include ':app'\n", dir.resolve("settings.gradle").readText())
        assertFalse(dir.resolve("maple-asset").exists())
    }

    @Test
    fun `add without a settings file and remove with a contradicting --name are refused`() {
        val plain = createTempDirectory("nosettings").also { it.resolve("readme.txt").writeText("x") }
        // add, unlike import, needs an existing settings file.
        val add = run("editor-module", "add", "--dir", plain.toString(), "--name", "Foo", "--template", "planar", ok = false)
        assertEquals(1, add.exitCode)
        assertTrue(add.err.contains("missing settings.gradle(.kts)"), add.err)
        // The refusal happens before any files are written, so there is no foo folder.
        assertFalse(plain.resolve("foo").exists())

        val dir = initProject()
        // The argument and --name must name the same module; here they disagree, so nothing is
        // removed.
        val remove = run("editor-module", "remove", "editor-asset", "--name", "MapleAsset", "--dir", dir.toString(), "--force", ok = false)
        assertEquals(1, remove.exitCode)
        assertTrue(remove.err.contains("The derived module name 'maple-asset' from --name does not match"), remove.err)
        assertTrue(dir.resolve("editor-asset").exists())
    }
}
