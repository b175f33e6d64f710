/*
 * Lists connected devices by running "devices" through the injected AdbHelper and echoing its
 * output, or its error text on the error stream when the exit code is non-zero.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.utils.AdbHelper

/**
 * Command to list connected adb devices
 */
class DeviceListCommand(
    private val adbHelper: AdbHelper
) : CliktCommand(
    name = "list",
    help = "List connected devices"
) {
    override fun run() {
        // This class does not implement JsonOutput, so JSON mode only prints the unsupported
        // notice and skips adb.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val result = adbHelper.executeCommand(listOf("devices"))
        if (result.exitCode != 0) {
            echoSafe("Error running adb: ${result.error}", err = true)
        } else {
            echoSafe(result.output)
        }
    }
}
