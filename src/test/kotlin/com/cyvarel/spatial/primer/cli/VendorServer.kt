package com.cyvarel.spatial.primer.cli

import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Starts the vendor stand-in (`stubs/vendor/server.py`) once for the whole test run. */
object VendorServer {
    /**
     * Lazy, so the server starts on first access to env and runs once per JVM.
     */
    val baseUrl: String by lazy {
        // A free port is found by binding port 0 and releasing it, then handed to the server.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/vendor/server.py", "--port", port.toString())
            .directory(CliRunner.projectRoot.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Stops the server at JVM exit, waiting up to 5 s for it to end.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        // Blocks until the first stdout line. readLine gives null if the process exits first, and
        // stderr is discarded.
        val firstLine = process.inputStream.bufferedReader().readLine()
        check(firstLine != null && firstLine.contains("listening")) { "vendor stand-in did not start: $firstLine" }
        "http://127.0.0.1:$port"
    }

    /** Environment that points the program at the stand-in. */
    val env: Map<String, String> get() = mapOf("PRIMER_CLI_BASE_URL" to baseUrl)
}
