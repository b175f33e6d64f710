/*
 * Installs an APK on the connected device by passing "install" and the user's path to the injected
 * AdbHelper, then echoing the result. A non-zero exit code sends the helper's error text to the
 * error stream, and zero echoes its normal output.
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
 * Command to install APK on connected device
 */
class DeviceInstallCommand(
    private val adbHelper: AdbHelper
) : CliktCommand(
    name = "install",
    help = "Install an APK to the connected device"
) {
    val apkPath by argument(help = "Path to the APK file")

    override fun run() {
        // This class does not implement JsonOutput, so JSON mode always stops here with the
        // unsupported notice before adb runs.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        val result = adbHelper.executeCommand(listOf("install", apkPath))
        if (result.exitCode != 0) {
            echoSafe("Error installing APK: ${result.error}", err = true)
        } else {
            echoSafe(result.output)
        }
    }
}
