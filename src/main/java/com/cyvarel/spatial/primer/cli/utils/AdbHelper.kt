/*
 * Finds the adb executable and runs it as a child process, returning its exit code and text as a
 * CommandResult. Environment, file-existence and process access all go through constructor
 * lambdas, so they can be replaced. executeCommand resolves the path again on every call.
 */
package com.cyvarel.spatial.primer.cli.utils

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class AdbHelper(
    private val envProvider: (String) -> String? = { System.getenv(it) },
    private val pathProvider: () -> String? = { System.getenv("PATH") },
    private val fileExists: (String) -> Boolean = { File(it).exists() && File(it).isFile },
    private val processExecutor: (List<String>, Long) -> CommandResult = { command, timeoutSec ->
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Read the output while adb runs, so a full pipe cannot block it
        val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().use { it.readText() } }
        val finished = process.waitFor(timeoutSec, TimeUnit.SECONDS)
        if (!finished) {
            // On timeout the process is killed and any output already read is discarded.
            process.destroyForcibly()
            CommandResult(-1, "", "Process timed out after $timeoutSec seconds")
        } else {
            // Stderr is merged into stdout, so output holds both streams; error repeats the
            // trimmed output only for a nonzero exit code.
            output.get().let { CommandResult(process.exitValue(), it, if (process.exitValue() != 0) it.trim() else "") }
        }
    }
) {
    // An exitCode of -1 is also produced here for a timeout, a missing adb or a thrown exception,
    // with the reason in error.
    data class CommandResult(val exitCode: Int, val output: String, val error: String)

    private fun getAdbExecutableName(): String {
        val os = System.getProperty("os.name").lowercase()
        return if (os.contains("win")) "adb.exe" else "adb"
    }

    fun resolveAdbPath(): String? {
        // 1. ANDROID_HOME
        val androidHome = envProvider("ANDROID_HOME")
        if (androidHome != null) {
            // For example, ANDROID_HOME=/opt/sdk on Linux gives /opt/sdk/platform-tools/adb; if no
            // file is there, the next source is tried.
            val path = "$androidHome${File.separator}platform-tools${File.separator}${getAdbExecutableName()}"
            if (fileExists(path)) return path
        }

        // 2. ANDROID_SDK_ROOT
        val androidSdkRoot = envProvider("ANDROID_SDK_ROOT")
        if (androidSdkRoot != null) {
            val path = "$androidSdkRoot${File.separator}platform-tools${File.separator}${getAdbExecutableName()}"
            if (fileExists(path)) return path
        }

        // 3. PATH
        val pathEnv = pathProvider()
        if (pathEnv != null) {
            // Entries are tried in PATH order, so the first directory holding an adb file wins; an
            // empty entry yields a path made of the separator and the executable name.
            val paths = pathEnv.split(File.pathSeparator)
            for (p in paths) {
                val path = "$p${File.separator}${getAdbExecutableName()}"
                if (fileExists(path)) return path
            }
        }

        return null
    }

    fun executeCommand(args: List<String>, timeoutSec: Long = 30): CommandResult {
        // A null path returns early, so the processExecutor is never called without adb.
        val adbPath = resolveAdbPath() ?: return CommandResult(-1, "", "adb not found. Please set ANDROID_HOME or add adb to PATH.")
        val command = mutableListOf(adbPath)
        command.addAll(args)

        return try {
            processExecutor(command, timeoutSec)
        } catch (e: Exception) {
            // Any exception from starting or waiting on the process becomes a -1 result instead of
            // propagating to the caller.
            CommandResult(-1, "", e.message ?: "Unknown error executing adb")
        }
    }
}
