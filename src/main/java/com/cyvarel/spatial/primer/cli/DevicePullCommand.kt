/*
 * Copies a file from the device by building a "pull" argument list from the remote path and an
 * optional local destination. It runs that list through the injected AdbHelper and echoes the
 * output, or the error text when the exit code is non-zero. JSON mode returns early with the
 * unsupported notice.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.utils.AdbHelper

/**
 * Command to pull files from the device
 */
class DevicePullCommand(
    private val adbHelper: AdbHelper
) : CliktCommand(
    name = "pull",
    help = "Pull a file from the device"
) {
    val remotePath by argument(help = "Remote file path")
    val localPath by argument(help = "Local destination path (optional)").optional()

    override fun run() {
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        // The list is mutable so the local path is appended only when given: "pull /sdcard/a.txt"
        // without it, "pull /sdcard/a.txt out.txt" with it.
        val args = mutableListOf("pull", remotePath)
        localPath?.let { args.add(it) }

        val result = adbHelper.executeCommand(args)
        if (result.exitCode != 0) {
            echoSafe("Error pulling file: ${result.error}", err = true)
        } else {
            echoSafe(result.output)
        }
    }
}
