/*
 * Exercises `container add` end to end. Each test builds a small Android project in a temp folder,
 * runs the CLI in a child JVM through CliRunner, and checks the text of the generated or edited
 * sources and manifest. plainProject provides a version catalog that applies the primer plugin by
 * alias, an app module whose MainActivity has a setContent block, and a maple library holding a
 * spatial project with one scene. The tests cover all four container types, replacing a
 * declaration, the overwrite prompt, adding a launcher activity, and refusing a folder with no app
 * module.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ContainerAddTest {
    /**
     * Creates parent folders as needed and applies trimIndent, so the indented raw strings below
     * are written flush left.
     */
    private fun write(root: Path, files: Map<String, String>) = files.forEach { (rel, text) ->
        root.resolve(rel).also { it.parent.createDirectories() }.writeText(text.trimIndent())
    }

    /** A plain Android Studio-style project: version catalog, app module, an editor asset scene. */
    private fun plainProject(): Path = createTempDirectory("plain").also {
        write(it, mapOf(
            "settings.gradle.kts" to "include(\":app\")\ninclude(\":maple\")",
            "build.gradle.kts" to "plugins {\n    alias(libs.plugins.android.application) apply false\n}",
            "gradle/libs.versions.toml" to "[plugins]\ncyvarel-gradle = { id = \"com.cyvarel.spatial.primer.plugin\", version = \"0.0.2\" }",
            "app/build.gradle.kts" to """
                plugins {
                    id("com.android.application")
                    alias(libs.plugins.cyvarel.gradle)
                }
                android {
                    namespace = "com.example.demo"
                }
            """,
            "app/src/main/AndroidManifest.xml" to """
                <manifest xmlns:android="http://schemas.android.com/apk/res/android">
                    <application android:label="Demo">
                        <activity android:name=".MainActivity" android:exported="true">
                            <intent-filter>
                                <action android:name="android.intent.action.MAIN" />
                                <category android:name="android.intent.category.LAUNCHER" />
                            </intent-filter>
                        </activity>
                    </application>
                </manifest>
            """,
            "app/src/main/java/com/example/demo/MainActivity.kt" to """
                package com.example.demo

                import android.os.Bundle
                import androidx.activity.ComponentActivity
                import androidx.activity.compose.setContent

                class MainActivity : ComponentActivity() {
                    override fun onCreate(savedInstanceState: Bundle?) {
                        super.onCreate(savedInstanceState)
                        setContent {
                            Greeting("Android")
                        }
                    }
                }
            """,
            "maple/build.gradle.kts" to "plugins { id(\"com.android.library\") }",
            "maple/src/main/res3d/Maple/Maple.spatialproject" to "{ \"projectName\": \"Maple\" }",
            "maple/src/main/res3d/Maple/Sources/Scenes/Forest.usda" to "#usda 1.0",
        ))
    }

    private fun add(dir: Path, vararg args: String): CliResult =
        CliRunner.run("container", "add", "--dir", dir.toString(), *args).also {
            assertEquals(0, it.exitCode, it.out + it.err)
            assertTrue(it.out.contains("Container added successfully!"), it.out)
        }

    @Test
    fun `all four container types write their declarations, activities and composables`() {
        val dir = plainProject()
        val app = dir.resolve("app/src/main")
        val src = app.resolve("java/com/example/demo")

        add(dir, "--type", "DefaultWindowContainer", "--name", "home")
        val manifest = app.resolve("AndroidManifest.xml").readText()
        assertTrue(manifest.contains("<application android:name=\".SpatialApplication\""), manifest)
        assertTrue(manifest.contains("pico.spatial.windowcontainer.id\" android:value=\"home\""), manifest)
        // No --size was given, so the manifest is expected to carry the 1280x720 default.
        assertTrue(manifest.contains("windowcontainer.defaultsize\" android:value=\"1280x720\""), manifest)
        val activity = src.resolve("MainActivity.kt").readText()
        // The original setContent call is expected to remain as a comment, with
        // spatialDelegate.setSpatialContent() in its place.
        assertTrue(activity.contains("// setContent {") && activity.contains("spatialDelegate.setSpatialContent()"), activity)
        val home = src.resolve("Home.kt").readText()
        // Home.kt takes the name home in PascalCase and receives the body of MainActivity's
        // setContent block at one level of indent, together with the activity's import lines.
        assertTrue(home.contains("fun Home(modifier: Modifier = Modifier) {\n    // This content was migrated"), home)
        assertTrue(home.contains("\n    Greeting(\"Android\")\n}") && home.contains("import android.os.Bundle"), home)
        assertTrue(src.resolve("SpatialApplication.kt").readText().contains("launch(::mainApp)"))

        // --style 2 is expected to give Form.Volumetric, and --size 800x600x400 a three-value
        // WindowContainerSize. The kebab name side-panel becomes SidePanelActivity and
        // SidePanel.kt.
        add(dir, "--type", "WindowContainer", "--name", "side-panel", "--style", "2", "--size", "800x600x400")
        add(dir, "--type", "Stage", "--name", "arena")
        val main = src.resolve("Main.kt").readText()
        // Main.kt collects all three declarations, with the default one calling Home().
        assertTrue(main.contains("DefaultWindowContainer {\n        Home()\n    }"), main)
        assertTrue(main.contains("id = \"side-panel\",\n        form = Form.Volumetric,\n        defaultSize = WindowContainerSize(800.dp, 600.dp, 400.dp),\n        targetActivity = SidePanelActivity::class.java"), main)
        assertTrue(main.contains("Stage(\n        id = \"arena\",\n        targetActivity = ArenaActivity::class.java"), main)
        assertTrue(src.resolve("SidePanelActivity.kt").readText().contains("class SidePanelActivity : com.cyvarel.spatial.ui.platform.stub.SpatialStubActivity()"))
        assertTrue(src.resolve("ArenaActivity.kt").readText().contains("SpatialStubActivity()"))
        val manifest2 = app.resolve("AndroidManifest.xml").readText()
        assertTrue(manifest2.contains("<activity android:name=\".SidePanelActivity\"") && manifest2.contains(".ArenaActivity\""), manifest2)
        // the app applies the primer plugin through a catalog alias, so the scene loads with SceneModelView
        val panel = src.resolve("SidePanel.kt").readText()
        // Forest and Maple.bundle match the Forest.usda scene and the Maple project folder set up
        // in the maple module.
        assertTrue(panel.contains("Entity.fromBundle(\"Forest\", \"Maple.bundle\")") && panel.contains("SceneModelView("), panel)

        // DefaultStage on a project made by `project init`
        val initDir = createTempDirectory("init").resolve("p")
        val home2 = createTempDirectory("pico")
        // CliRunner removes any inherited PICO_HOME, so init gets a fresh one in a temp folder.
        val init = CliRunner.run("project", "init", "--dir", initDir.toString(), "--name", "Demo", "--package", "com.acme.demo",
            "--sdk-type", "spatial", "--template", "planar", "--offline", env = mapOf("PICO_HOME" to home2.toString()))
        assertEquals(0, init.exitCode, init.out + init.err)
        add(initDir, "--type", "DefaultStage", "--name", "Immersive")
        val initApp = initDir.resolve("app/src/main")
        assertTrue(initApp.resolve("AndroidManifest.xml").readText().contains("pico.spatial.stage.id\" android:value=\"Immersive\""))
        val initMain = initApp.resolve("java/com/acme/demo/Main.kt").readText()
        // The DefaultStage import must be added to the Main.kt that project init generated.
        assertTrue(initMain.contains("import com.cyvarel.spatial.ui.foundation.dsl.DefaultStage") && initMain.contains("DefaultStage {\n        Immersive()"), initMain)
        assertTrue(initApp.resolve("java/com/acme/demo/Immersive.kt").readText().contains("migrated from MainActivity"))
    }

    @Test
    fun `re-adding a container replaces only its own whole declaration`() {
        val dir = plainProject()
        val main = dir.resolve("app/src/main/java/com/example/demo/Main.kt")
        // Declares two WindowContainers and two Stages, so replacing b and s2 must leave their
        // siblings a and s1 untouched. The default container wraps Home() in a Box to show that
        // its whole block is rewritten.
        main.writeText("package com.example.demo\n\nfun mainApp(scope: SpatialAppScope) = with(scope) {\n    DefaultWindowContainer {\n        Box { Home() }\n    }\n" +
            "    WindowContainer(id = \"a\") {\n        A()\n    }\n    WindowContainer(id = \"b\") {\n        B()\n    }\n" +
            "    Stage(id = \"s1\") {\n        S1()\n    }\n    Stage(id = \"s2\") {\n        S2()\n    }\n}\n")
        add(dir, "--type", "WindowContainer", "--name", "b", "--force")
        add(dir, "--type", "Stage", "--name", "s2", "--force")
        add(dir, "--type", "DefaultWindowContainer", "--name", "home", "--force")
        val text = main.readText()
        // b is expected in the multi-line form right after a's unchanged block, which shows the
        // match covered b's whole body and nothing before it.
        assertTrue(text.contains("    }\n    WindowContainer(id = \"a\") {\n        A()\n    }\n    WindowContainer(\n        id = \"b\""), text)
        // The Box wrapper is gone, and the next WindowContainer line directly follows the new
        // default block.
        assertTrue(text.contains("DefaultWindowContainer {\n        Home()\n    }\n    WindowContainer(id") && text.contains("Stage(id = \"s1\")"), text)
    }

    @Test
    fun `an existing composable is overwritten only when the user says so`() {
        val dir = plainProject()
        // A hand-written Panel.kt already occupies the composable file the Stage named panel
        // needs.
        val panel = dir.resolve("app/src/main/java/com/example/demo/Panel.kt").apply { writeText("// mine") }
        // Two answers are typed, n then y. The test requires only that the collision prompt
        // appears and that Panel.kt ends up rewritten with fun Panel(.
        val out = CliRunner.run("container", "add", "--dir", dir.toString(), "--type", "Stage", "--name", "panel", input = "n\ny\n").out
        assertTrue(out.contains("Collision detected") && panel.readText().contains("fun Panel("), out)
    }

    @Test
    fun `a default container without a launcher activity gets its own launcher activity`() {
        val dir = plainProject()
        val manifest = dir.resolve("app/src/main/AndroidManifest.xml")
        // A manifest with an empty application element, so no activity declares LAUNCHER.
        manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n    <application>\n    </application>\n</manifest>")
        add(dir, "--type", "DefaultWindowContainer", "--name", "home")
        val text = manifest.readText()
        // The pattern needs .HomeActivity followed, with no slash in between, by an intent filter
        // containing LAUNCHER, and later by the container id metadata.
        assertTrue(Regex("\"\\.HomeActivity\"[^/]*<intent-filter>[\\s\\S]*LAUNCHER[\\s\\S]*windowcontainer.id\" android:value=\"home\"").containsMatchIn(text), text)
    }

    @Test
    fun `a folder without an app module is refused`() {
        val dir = createTempDirectory("noapp")
        // Only a library module is included, so no module applies com.android.application.
        write(dir, mapOf("settings.gradle.kts" to "include(\":lib\")", "lib/build.gradle.kts" to "plugins { id(\"com.android.library\") }"))
        val result = CliRunner.run("container", "add", "--dir", dir.toString(), "--type", "Stage", "--name", "x")
        // Refusal means exit code 1, with the reason on stderr.
        assertEquals(1, result.exitCode)
        assertTrue(result.err.contains("Could not find an Android Application module"), result.err)
    }
}
