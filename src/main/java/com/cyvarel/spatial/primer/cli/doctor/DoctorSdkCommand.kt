package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.github.ajalt.clikt.core.CliktCommand

class DoctorSdkCommand : CliktCommand(name = "sdk", help = "Report the PICO SDK installations found"), JsonOutput {
    override fun renderJson(): String = TODO("see the doctor issue")

    override fun run(): Unit = TODO("see the doctor issue")
}
