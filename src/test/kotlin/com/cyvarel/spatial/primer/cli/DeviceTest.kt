/*
 * Runs the CLI's `device` subcommands against the adb found under stubs/android-sdk.
 * ADB_STUB_DEVICE points that adb at a per-test folder, so installs, pushes and pulls can be
 * checked as plain files on disk. Every call goes through the adb helper with the same environment
 * and working directory. Install tests build a minimal binary manifest and wrap it in an
 * APK-shaped zip. The error test also empties every place the CLI looks for adb, to reach its
 * not-found message.
 */
package com.cyvarel.spatial.primer.cli

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `device` commands against the adb stand-in, found the way AdbHelper finds adb ($ANDROID_HOME). */
class DeviceTest {
    /**
     * A fresh folder for each test instance; relative push and pull paths resolve against it, and
     * the device folder lives inside it.
     */
    private val work = createTempDirectory("device")
    /**
     * The folder the adb stub uses as the device's filesystem: remote paths such as /sdcard/photos
     * land under it without the leading slash.
     */
    private val device = work.resolve("emulator-5554")
    private val env = mapOf(
        "ANDROID_HOME" to CliRunner.projectRoot.resolve("stubs/android-sdk").toString(),
        "ADB_STUB_DEVICE" to device.toString(),
    )

    /**
     * Prefixes every call with the device command and runs it with env, and with work as the
     * working directory.
     */
    private fun adb(vararg args: String) = CliRunner.run("--no-banner", "device", *args, env = env, dir = work)

    /** A binary (AXML) AndroidManifest.xml: string pool, then `<manifest package="pkg">`. */
    private fun binaryManifest(pkg: String): ByteArray {
        val strings = listOf("manifest", "package", pkg)
        val b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(3).putShort(8).putInt(0)
        // This header is 28 bytes, and each string costs 4 bytes for its offset entry plus 4 + 2
        // per char for its body. For "com.example.hello" that gives 28 + 24 + 22 + 42 = 116 bytes,
        // with the bodies starting at 28 + 4 * 3 = 40.
        b.putShort(1).putShort(28).putInt(28 + strings.sumOf { 8 + 2 * it.length }).putInt(strings.size)
            .putInt(0).putInt(0).putInt(28 + 4 * strings.size).putInt(0)
        var offset = 0
        // Each body is a 2-byte length, the UTF-16 chars and a 2-byte zero, hence the 4 + 2 *
        // length step between offsets.
        strings.forEach { b.putInt(offset); offset += 4 + 2 * it.length }
        strings.forEach { s -> b.putShort(s.length.toShort()); s.forEach { b.putChar(it) }; b.putShort(0) }
        // The element's 56 bytes are the sum of this line and the next two: 16 + 20 + 20.
        b.putShort(0x102).putShort(16).putInt(56).putInt(1).putInt(-1)
        b.putInt(-1).putInt(0).putShort(20).putShort(20).putShort(1).putShort(0).putShort(0).putShort(0)
        // Attribute name 1 is "package" and value 2 is pkg, both indexes into strings; the 0 on
        // the line above names the element "manifest".
        b.putInt(-1).putInt(1).putInt(2).putShort(8).put(0).put(3).putInt(2)
        // Backfills the int at byte 4, written as 0 on the first line, with the finished length.
        b.putInt(4, b.position())
        // Trims the 512-byte buffer to the bytes actually written.
        return b.array().copyOf(b.position())
    }

    /**
     * Writes a zip with a single AndroidManifest.xml entry into work and returns its path.
     */
    private fun apk(name: String, manifest: ByteArray): Path = work.resolve(name).also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.write(manifest); zip.closeEntry()
        }
    }

    @Test
    fun `list shows the device`() {
        val result = adb("list")
        assertTrue(Regex("List of devices attached\nemulator-5554\\s+device").containsMatchIn(result.out), result.out)
    }

    @Test
    fun `install records the package named in the manifest`() {
        val result = adb("install", apk("hello.apk", binaryManifest("com.example.hello")).toString())
        assertTrue(result.out.contains("Success"), result.out + result.err)
        // The stub records an install as base.apk under data/app/<package>, so this proves the
        // package name was read from the manifest.
        assertTrue(Files.isRegularFile(device.resolve("data/app/com.example.hello/base.apk")))
    }

    @Test
    fun `push and pull copy files and folders`() {
        Files.createDirectories(work.resolve("photos"))
        Files.writeString(work.resolve("photos/a.txt"), "alpha")
        Files.writeString(work.resolve("photos/b.txt"), "beta")
        // The local "photos" is relative to work, the CLI's working directory.
        val push = adb("push", "photos", "/sdcard/photos")
        assertTrue(push.out.contains("photos: 2 files pushed"), push.out + push.err)
        assertEquals("beta", Files.readString(device.resolve("sdcard/photos/b.txt")))

        val pull = adb("pull", "/sdcard/photos/a.txt", "back.txt")
        assertTrue(pull.out.contains("/sdcard/photos/a.txt: 1 file pulled"), pull.out + pull.err)
        assertEquals("alpha", Files.readString(work.resolve("back.txt")))
    }

    @Test
    fun `errors carry adb's reason`() {
        // Plain text in place of binary XML makes manifest parsing fail.
        val install = adb("install", apk("broken.apk", "no manifest tag".toByteArray()).toString())
        assertTrue(install.err.contains("Error installing APK: ") && install.err.contains("INSTALL_PARSE_FAILED"), install.err)

        val pull = adb("pull", "/sdcard/missing.txt")
        assertTrue(pull.err.contains("Error pulling file: adb: error: failed to stat remote object '/sdcard/missing.txt'"), pull.err)

        val empty = createTempDirectory("no-adb").toString()
        // ANDROID_HOME, ANDROID_SDK_ROOT and PATH all point at an empty folder, so the adb lookup
        // has nothing to find.
        val none = CliRunner.run("device", "list", env = mapOf("ANDROID_HOME" to empty, "ANDROID_SDK_ROOT" to empty, "PATH" to empty))
        assertTrue(none.err.contains("adb not found. Please set ANDROID_HOME or add adb to PATH."), none.err)
    }
}
