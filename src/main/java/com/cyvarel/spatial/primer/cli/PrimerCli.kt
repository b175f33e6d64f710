/*
 * Defines the root command, which adds an eager version option, wraps help output in a banner
 * formatter and declares the --json and --no-banner flags. When it runs, the flag values are
 * combined with whatever GlobalContext already holds. In JSON mode it then follows the chain of
 * invoked subcommands to the deepest one and stops with a message unless that command implements
 * JsonOutput.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.PrintMessage
import com.github.ajalt.clikt.core.context
import com.github.ajalt.clikt.output.MordantHelpFormatter
import com.github.ajalt.clikt.parameters.options.eagerOption
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.BannerHelpFormatter

/**
 * Main command for the Spatial Primer CLI application.
 *
 * This is the entry point for all CLI operations, connecting all sub-commands
 * and providing global options like help and version.
 */
public class PrimerCli : CliktCommand(
    name = "primer-cli",
    help = "Spatial Primer CLI"
) {
    init {
        val version = VersionInfo.artifactVersion
        // Eager, so it is handled while parsing, and throwing PrintMessage prints the version and
        // exits before run or any subcommand executes.
        eagerOption("--version", help = "Show the version and exit") {
            throw PrintMessage("$commandName version $version")
        }
        context {
            helpFormatter = { ctx -> BannerHelpFormatter(MordantHelpFormatter(ctx)) }
        }
    }

    public val json: Boolean by option(
        "--json",
        help = "Output results in JSON format"
    ).flag()

    public val noBanner: Boolean by option(
        "--no-banner",
        help = "Hide the primer-cli text image banner"
    ).flag()

    override fun run() {
        // ORing with the stored value keeps a true already set by main, which strips these flags
        // from the arguments before parsing.
        GlobalContext.isJsonMode = json || GlobalContext.isJsonMode
        GlobalContext.isNoBannerMode = noBanner || GlobalContext.isNoBannerMode
        if (GlobalContext.isJsonMode) {
            var current: CliktCommand = this
            while (current.currentContext.invokedSubcommand != null) {
                current = current.currentContext.invokedSubcommand!!
            }
            if (current !is JsonOutput) {
                echo(unsupportedJsonOutput())
                throw PrintMessage("")
            }
        }
    }
}
