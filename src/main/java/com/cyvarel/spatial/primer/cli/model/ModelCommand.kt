/*
 * Clikt command with an empty run, so invoking it performs no work of its own.
 */
package com.cyvarel.spatial.primer.cli.model

import com.github.ajalt.clikt.core.CliktCommand

class ModelCommand : CliktCommand(help = "Manage and inspect 3D models") {
    override fun run() = Unit
}
