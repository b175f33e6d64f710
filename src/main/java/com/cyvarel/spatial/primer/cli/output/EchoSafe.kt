package com.cyvarel.spatial.primer.cli.output

import com.github.ajalt.clikt.core.CliktCommand

/**
 * Echoes through clikt, falling back to stdout/stderr when the command has no context yet
 * (e.g. a public method called outside of command parsing).
 */
fun CliktCommand.echoSafe(message: Any?, trailingNewline: Boolean = true, err: Boolean = false) {
    try {
        // Only IllegalStateException falls back to plain streams; other exceptions from echo still
        // propagate.
        echo(message, trailingNewline, err)
    } catch (e: IllegalStateException) {
        val stream = if (err) System.err else System.out
        if (trailingNewline) stream.println(message) else stream.print(message)
    }
}
