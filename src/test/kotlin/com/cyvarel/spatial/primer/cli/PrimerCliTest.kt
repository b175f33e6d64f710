/*
 * Checks the program's top-level behaviour through CliRunner: the version line, the help listing
 * with and without the banner, how a command's exception reaches the user, and the --json output
 * for a command that has no JSON form.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PrimerCliTest {
    @Test
    fun `version and help come from the program's start`() {
        val version = CliRunner.run("--version")
        assertEquals("primer-cli version ${VersionInfo.artifactVersion}", version.out.trim())
        // The version must start with three dot-separated numbers; any suffix is allowed.
        assertTrue(VersionInfo.artifactVersion.matches(Regex("""\d+\.\d+\.\d+.*""")))

        val help = CliRunner.run("--help").out
        for (group in listOf("resolve", "doctor", "project", "editor-module", "container", "tools", "device", "icon", "model")) {
            // Multiline mode lets ^ match at each line start, so the group must be the first word
            // of an indented line and be followed by whitespace.
            assertTrue(Regex("""(?m)^\s+$group\s""").containsMatchIn(help), "help lists $group:\n$help")
        }
        assertTrue(help.contains("|_|"), "banner shown")
        assertTrue(!CliRunner.run("--no-banner", "--help").out.contains("|_|"), "no banner with --no-banner")
    }

    @Test
    fun `errors thrown by a command reach the user with exit 1`() {
        val bad = kotlin.io.path.createTempFile("compat", ".json")
        bad.toFile().writeText("{bad")
        val result = CliRunner.run("resolve", "--compat", bad.toString())
        assertEquals(1, result.exitCode)
        // The malformed compat file makes resolve throw; its message reaches stderr prefixed with
        // Error: and the exit code is 1.
        assertTrue(result.err.startsWith("Error: Unexpected JSON token"), result.err)
    }

    @Test
    fun `json mode on a command without JSON prints the sentinel`() {
        val result = CliRunner.run("--json", "device", "list")
        assertTrue(result.out.contains("\"supported\": false"), result.out)
    }
}
