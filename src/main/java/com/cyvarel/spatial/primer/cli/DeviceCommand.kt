/*
 * Groups the list, install, push and pull subcommands that drive connected devices through adb.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.cyvarel.spatial.primer.cli.utils.AdbHelper

class DeviceCommand : CliktCommand(name = "device", help = "Manage connected devices through adb") {
    /**
     * Built once and passed to each subcommand, so all four share one helper instance.
     */
    private val adbHelper = AdbHelper()

    init {
        subcommands(
            DeviceListCommand(adbHelper),
            DeviceInstallCommand(adbHelper),
            DevicePushCommand(adbHelper),
            DevicePullCommand(adbHelper)
        )
    }

    override fun run() {
    }
}
