/*
 * Copies a local file to a device path by running "push" through the injected AdbHelper with both
 * required arguments, local source first and remote destination second. A non-zero exit code
 * echoes the helper's error text to the error stream, and otherwise its output is echoed. JSON
 * mode prints the unsupported notice and returns before adb runs.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.utils.AdbHelper

/**
 * Command to push files to the device
 */
class DevicePushCommand(
    private val adbHelper: AdbHelper
) : CliktCommand(
    name = "push",
    help = "Push a file to the device"
) {
    val localPath by argument(help = "Local file path")
    val remotePath by argument(help = "Remote destination path")

    override fun run() {
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val result = adbHelper.executeCommand(listOf("push", localPath, remotePath))
        if (result.exitCode != 0) {
            echoSafe("Error pushing file: ${result.error}", err = true)
        } else {
            echoSafe(result.output)
        }
    }
}
