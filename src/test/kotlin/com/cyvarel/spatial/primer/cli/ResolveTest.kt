/*
 * Runs `resolve` through CliRunner and checks its report in text and JSON form. Without file
 * options the versions come from the program's built-in tables. With --compat and --sdkdeps they
 * come from the given JSON files. An SDK version missing from the table falls back to the latest
 * one and prints a note.
 */
package com.cyvarel.spatial.primer.cli

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ResolveTest {
    @Test
    fun `resolve prints versions and the Gradle snippet from the built-in tables`() {
        val result = CliRunner.run("resolve")
        assertEquals(0, result.exitCode, result.err)
        // The column padding in these labels is part of the expected text, so changing the label
        // widths breaks the match.
        for (line in listOf(
            "Spatial SDK Version    : 0.13.4",
            "Kotlin Version         : 2.1.21",
            "Spatial Tools Plugin   : 0.13.1",
            "implementation(platform(\"com.cyvarel.spatial:bom:0.13.4\"))",
            "implementation(\"com.cyvarel.spatial.core:core\")",
            "exclude(group = \"com.google.guava\", module = \"listenablefuture\")",
        )) assertTrue(result.out.contains(line), "missing '$line':\n${result.out}")
    }

    @Test
    fun `resolve --format json prints only the report, from given files`(@TempDir dir: Path) {
        val compat = dir.resolve("compat.json").toFile()
        // The compat file maps spatialSDKVersion 1.0.1 to Kotlin 2.2.0, and the deps file lists
        // one dependency for 1.0.1, so both values must appear in the JSON report.
        compat.writeText("""{"compatibility":[{"primerVersion":"1.0.0","spatialSDKVersion":"1.0.1","kotlinVersion":"2.2.0","composeRuntimeVersion":"1.9.0"}]}""")
        val deps = dir.resolve("deps.json").toFile()
        deps.writeText("""{"sdk":{"1.0.1":{"dependencies":["a.b:c"],"excludes":[]}}}""")

        val result = CliRunner.run("resolve", "--compat", compat.path, "--sdkdeps", deps.path, "--format", "json")
        assertEquals(0, result.exitCode, result.err)
        // Parsing the whole of stdout as one JSON object fails if anything else is printed in JSON
        // mode, such as the banner this run does not suppress.
        val report = Json.parseToJsonElement(result.out).jsonObject
        assertEquals("2.2.0", report["resolved"]!!.jsonObject["kotlinVersion"]!!.jsonPrimitive.content)
        val snippet = report["gradleKtsSnippet"]!!.jsonPrimitive.content
        assertTrue(snippet.contains("com.cyvarel.spatial:bom:1.0.1") && snippet.contains("implementation(\"a.b:c\")"), snippet)
    }

    @Test
    fun `resolve --sdk with an unknown version falls back to the latest with a note`() {
        // 9.9.9 is not in the built-in table, so the run still exits 0, resolves to 0.13.4 and
        // prints the note checked below.
        val result = CliRunner.run("--no-banner", "resolve", "--sdk", "9.9.9")
        assertEquals(0, result.exitCode, result.err)
        assertTrue(result.out.contains("# NOTE: spatialSDKVersion=9.9.9 is not present in the compatibility table; fallback to latest: 0.13.4."), result.out)
        assertTrue(result.out.contains("Spatial SDK Version    : 0.13.4"), result.out)
    }
}
