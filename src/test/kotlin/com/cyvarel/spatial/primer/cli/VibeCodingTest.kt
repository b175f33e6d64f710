/*
 * Runs the internal `vibecoding` command in-process with Clikt's test helper and inspects the
 * files it copies into a fresh output folder. vibecoding builds the command tree with the internal
 * command list on each call and passes the SDK type and a comma-separated asset list, and text
 * reads one copied file. Spatial copies AGENTS.md and llms.txt, while primer writes its own
 * AGENTS.md and keeps the Spatial SDK files as spatialsdk.md and spatialsdk.txt. An unknown asset
 * only produces a warning.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.testing.test
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `vibecoding`, present only in the command list built with `buildPrimerCliCommands(isInternal = true)`. */
class VibeCodingTest {
    /**
     * The out folder is not created here; the command has to create it.
     */
    private val dir: Path = createTempDirectory("vibe").resolve("out")

    private fun vibecoding(sdkType: String, assets: String) =
        PrimerCli().subcommands(buildPrimerCliCommands(isInternal = true))
            .test(arrayOf("vibecoding", "--dir", dir.toString(), "--sdk-type", sdkType, "--copyassets", assets))

    private fun text(name: String) = Files.readString(dir.resolve(name))

    @Test
    fun `spatial copies the Spatial SDK materials and assets`() {
        val result = vibecoding("spatial", "maple")
        assertEquals(0, result.statusCode, result.output)
        assertTrue(text("AGENTS.md").contains("Spatial SDK") && text("llms.txt").contains("SpatialAppScope"))
        assertTrue(text("assets/maple.usda").startsWith("#usda"))
        assertTrue(result.stdout.contains("Successfully copied materials"), result.stdout)
    }

    @Test
    fun `primer adds its own materials and renames the Spatial SDK ones`() {
        // Each of the two comma-separated assets becomes its own .usda file under assets.
        val result = vibecoding("primer", "basketball,example")
        assertEquals(0, result.statusCode, result.output)
        assertTrue(text("AGENTS.md").contains("Primer SDK"))
        assertTrue(text("spatialsdk.md").contains("Spatial SDK") && text("spatialsdk.txt").contains("SpatialAppScope"))
        assertFalse(Files.exists(dir.resolve("llms.txt")))
        assertTrue(Files.exists(dir.resolve("assets/basketball.usda")) && Files.exists(dir.resolve("assets/example.usda")))
    }

    @Test
    fun `an unknown asset is reported and skipped`() {
        val result = vibecoding("spatial", "nope")
        assertTrue(result.stdout.contains("Warning: Could not copy assets for 'nope': Resource path not found: aimaterials/assets/nope"), result.stdout)
        assertTrue(Files.exists(dir.resolve("AGENTS.md")))
        // The assets folder is still created but stays empty, and the run goes on to copy
        // AGENTS.md.
        assertEquals(0, Files.list(dir.resolve("assets")).count())
    }
}
