package com.cyvarel.spatial.primer.cli

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Output of one run of the program. */
data class CliResult(val exitCode: Int, val out: String, val err: String)

/**
 * Runs `main` in a child JVM, the way a user runs `primer-cli`, so that each test can give the
 * program its own environment (PICO_HOME, PATH, …), working folder and typed answers.
 */
object CliRunner {
    private val classPath: String =
        System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    private val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()

    /** The repository root (where `stubs/` lies). */
    val projectRoot: Path = Path.of(System.getProperty("user.dir")).toAbsolutePath()

    fun run(
        vararg args: String,
        env: Map<String, String> = emptyMap(),
        input: String = "",
        dir: Path? = null,
        home: Path? = null,
        timeoutSec: Long = 120,
    ): CliResult {
        val jvm = mutableListOf(java, "-cp", classPath)
        // Gives the child its own home, so profile files and the default PICO home land in the
        // test's folder.
        if (home != null) jvm += "-Duser.home=$home"
        val pb = ProcessBuilder(jvm + "com.cyvarel.spatial.primer.cli.MainKt" + args.toList())
        // The developer's PICO_HOME is removed first. CI and the test's env are applied after it,
        // so a test can still set either one.
        pb.environment().remove("PICO_HOME")
        pb.environment()["CI"] = "true"
        pb.environment().putAll(env)
        if (dir != null) pb.directory(dir.toFile())
        // Output goes to files instead of pipes, so a chatty child cannot stall on a full pipe
        // while this waits.
        val outFile = File.createTempFile("cli", ".out")
        val errFile = File.createTempFile("cli", ".err")
        pb.redirectOutput(outFile).redirectError(errFile)
        val process = pb.start()
        // Closing stdin after the scripted answers means any prompt that reads further sees end of
        // input.
        process.outputStream.use { it.write(input.toByteArray()) }
        // On timeout the child is killed, and check fails with the arguments that hung.
        check(process.waitFor(timeoutSec, TimeUnit.SECONDS)) { process.destroyForcibly(); "timed out: ${args.toList()}" }
        return CliResult(process.exitValue(), outFile.readText(), errFile.readText()).also {
            outFile.delete()
            errFile.delete()
        }
    }
}
