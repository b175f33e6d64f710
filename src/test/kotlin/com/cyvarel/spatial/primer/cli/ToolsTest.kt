/*
 * Drives the `tools` subcommands through CliRunner against the server at VendorServer's base URL
 * and the executables in stubs/bin, with a fresh user home and PICO_HOME for each test instance.
 * Install lays tools out under PICO_HOME by minor version, for example 0.13 for 0.13.1. Start
 * launches tools in the background, so the tests poll for the files those launches write, and AVDs
 * live under the home's .pico/avd. Tests that start a tool install it first, and the cache test
 * runs list first to create the cached configuration it then edits.
 */
package com.cyvarel.spatial.primer.cli

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The tools jobs against the vendor stand-in, the emulator/editor stand-ins and the stand-in `open`. */
class ToolsTest {
    private val home = createTempDirectory("tools-home") // user.home: AVDs live in <home>/.pico/avd
    private val pico = createTempDirectory("tools-pico") // PICO_HOME: tools are installed here
    private val env = VendorServer.env + mapOf(
        "PICO_HOME" to pico.toString(),
        "PATH" to "${CliRunner.projectRoot.resolve("stubs/bin")}:${System.getenv("PATH")}",
    )
    /**
     * Any os.arch other than aarch64 or arm64, for example amd64, maps to x86_64; the list output
     * must show only this architecture.
     */
    private val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "aarch64" else "x86_64"
    private val avdHome = home.resolve(".pico/avd")

    /**
     * input feeds stdin for prompts such as the licence question or the delete confirmation, and
     * home sets the user home that holds the AVDs.
     */
    private fun tools(vararg args: String, input: String = "", env: Map<String, String> = this.env) =
        CliRunner.run("--no-banner", "tools", *args, env = env, input = input, home = home).out

    /** Waits for a file that a started process writes, until [done] holds for its text. */
    private fun awaitText(file: Path, done: (String) -> Boolean): String {
        // 150 polls 100 ms apart allow about 15 seconds before the test fails.
        repeat(150) {
            if (file.exists()) file.readText().let { if (done(it)) return it }
            Thread.sleep(100)
        }
        // fail always throws, but its generic return type hides that from the compiler, so the
        // return below is still required.
        fail<Unit>("$file not written")
        return ""
    }

    @Test
    fun `list shows this machine's tool versions newest first, templates and agent-vault`() {
        // --artifact all lists every tool together with the templates and agent-vault versions.
        val out = tools("list", "--artifact", "all", "--source", "cn")
        val newest = out.indexOf("Version: 0.13.1 (OS: linux, Arch: $arch)")
        // Newest first: the 0.13.1 entry must be present and appear before the 0.12.4 entry.
        assertTrue(newest >= 0 && newest < out.indexOf("Version: 0.12.4 (OS: linux, Arch: $arch)"), out)
        assertFalse(out.contains("Arch: ${if (arch == "aarch64") "x86_64" else "aarch64"}"), out)
        assertTrue(out.contains("Version: 0.13.1 (OS: linux, Arch: $arch)  Path: ${pico.resolve("0.13/editor")}"), out)
        assertTrue(out.contains("- 0.13.2 [latest]") && out.contains("- 0.13.1 [latest]"), out)
    }

    @Test
    fun `install all puts every tool under the PICO home`() {
        val out = tools("install", "--artifact", "all", "--source", "global", "--latest", "--accept-license", "--platform", "spatial")
        for (tool in listOf("emulator", "editor", "templates")) {
            assertTrue(pico.resolve("0.13/$tool/package.xml").exists(), out)
        }
        // Splitting on the message gives 3 pieces only when the message appears exactly twice.
        assertTrue(out.split("Checksum verified.").size == 3, out)
        assertTrue(Files.isExecutable(pico.resolve("0.13/emulator/emulator")), out)
        assertTrue(pico.resolve("0.13/editor/Spatial Editor.app/Contents/Info.plist").exists(), out)
        assertTrue(pico.resolve("0.13/templates/spatial").exists(), out)
        assertTrue(pico.resolve(".metadata/0.13/layout.json").exists(), out)
        assertTrue(pico.resolve("spatial/0.13/agent-vault/AGENTS.md").exists(), out)
        // The agent-vault package.xml must carry micro version 1.
        assertTrue(pico.resolve("spatial/0.13/agent-vault/package.xml").readText().contains("<micro>1</micro>"), out)
    }

    @Test
    fun `start emulator provisions an AVD and launches it, delete and uninstall remove AVDs`() {
        tools("install", "--artifact", "emulator", "--source", "cn", "--version", "0.13.1", "--accept-license")
        // The first start provisions the AVD Pico_Emulator_0_13, named after the 0.13 minor
        // version, and passes it to the emulator with -avd.
        val started = tools("start", "emulator", "--version", "0.13.1")
        assertTrue(started.contains("Emulator process started."), started)
        // A launch record is complete only once it holds a status or error line, so the poll waits
        // for that line rather than for the file alone.
        val record = awaitText(pico.resolve("0.13/emulator/emulator-launch.txt")) { it.contains("status:") || it.contains("error:") }
        assertTrue(record.contains("args: -avd Pico_Emulator_0_13 "), record)
        assertTrue(record.contains("ANDROID_AVD_HOME=$avdHome\n"), record)
        assertTrue(record.contains("status: ok"), record)

        tools("start", "emulator", "--new", "--version", "0.13.1")
        // --new adds one more AVD whose name carries a suffix after Pico_Emulator_0_13_; single()
        // fails unless exactly one such .ini exists.
        val second = Files.list(avdHome).use { s -> s.map { it.fileName.toString() }.toList() }
            .single { it.startsWith("Pico_Emulator_0_13_") && it.endsWith(".ini") }.removeSuffix(".ini")
        // stdin answers the name prompt first and then the confirmation.
        val deleted = tools("delete", input = "$second\ny\n")
        assertTrue(deleted.contains("Successfully deleted emulator instance $second"), deleted)
        assertFalse(avdHome.resolve("$second.avd").exists())
        // Deleting one instance leaves the default AVD in place.
        assertTrue(avdHome.resolve("Pico_Emulator_0_13.ini").exists())

        val removed = tools("uninstall", "--artifact", "emulator", "--version", "0.13.1", "--force")
        assertTrue(removed.contains("Successfully uninstalled emulator"), removed)
        assertFalse(pico.resolve("0.13/emulator").exists())
        // uninstall --force also removes the remaining AVD's .ini file and .avd folder.
        assertFalse(avdHome.resolve("Pico_Emulator_0_13.ini").exists() || avdHome.resolve("Pico_Emulator_0_13.avd").exists())
    }

    @Test
    fun `start editor opens the app bundle`() {
        tools("install", "--artifact", "editor", "--source", "cn", "--latest", "--accept-license")
        val out = tools("start", "editor", "--version", "0.13.1")
        assertTrue(out.contains("Editor process started."), out)
        // The editor's launch log is written inside the app bundle's MacOS folder; any non-blank
        // text counts as written.
        val log = awaitText(pico.resolve("0.13/editor/Spatial Editor.app/Contents/MacOS/editor-launches.txt")) { it.isNotBlank() }
        // The launch runs from the editor install folder.
        assertTrue(log.startsWith("started ") && log.contains("cwd=${pico.resolve("0.13/editor")}"), log)
    }

    @Test
    fun `a declined licence installs nothing`() {
        // Without --accept-license, the answer n on stdin stops installation before anything is
        // written.
        val out = tools("install", "--artifact", "emulator", "--source", "cn", "--version", "0.13.1", input = "n\n")
        assertTrue(out.contains("Error: License agreement declined. Installation aborted."), out)
        assertFalse(pico.resolve("0.13/emulator").exists())
    }

    @Test
    fun `a failed fetch falls back to the cache, whose checksum is verified, then to an error`() {
        // One successful fetch stores the remote configuration as tools-config-cn.xml in
        // PICO_HOME.
        tools("list", "--artifact", "emulator", "--source", "cn")
        val cache = pico.resolve("tools-config-cn.xml")
        // Rewrites every lowercase-hex checksum attribute in the cache, so the cached entries no
        // longer match what is downloaded.
        cache.writeText(cache.readText().replace(Regex("checksum=\"[0-9a-f]+\""), "checksum=\"${"0".repeat(40)}\""))
        // Binding port 0 and then closing the socket yields a port with no listener, so any fetch
        // from this base URL fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = env + ("PRIMER_CLI_BASE_URL" to "http://127.0.0.1:$closedPort")
        val install = arrayOf("install", "--artifact", "emulator", "--source", "cn", "--version", "0.13.1", "--accept-license")

        val cached = tools(*install, env = offline)
        assertTrue(cached.contains("Warning: Failed to fetch configuration from remote, using local cache."), cached)
        // The download still goes ahead from the cached configuration, and the altered checksum
        // stops it before anything is installed.
        assertTrue(cached.contains("Error: Checksum verification failed."), cached)
        assertFalse(pico.resolve("0.13/emulator").exists())

        Files.delete(cache)
        // Without the cache, install and list both fail, each with its own message.
        assertTrue(tools(*install, env = offline).contains("Error: Failed to fetch configuration"))
        assertTrue(tools("list", "--artifact", "emulator", "--source", "cn", env = offline).contains("no local cache available"))
    }
}
