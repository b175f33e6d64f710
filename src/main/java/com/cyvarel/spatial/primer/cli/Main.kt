package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.completion.CompletionCommand
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.subcommands
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.icon.IconCommand
import com.cyvarel.spatial.primer.cli.icon.IconCreateCommand
import com.cyvarel.spatial.primer.cli.model.ModelCommand
import com.cyvarel.spatial.primer.cli.model.ModelInfoCommand
import kotlin.system.exitProcess

/**
 * Builds the full list of PrimerCli subcommands.
 *
 * The returned list is mutable, so callers can append additional [CliktCommand] nodes before
 * passing it to `subcommands(...)`.
 *
 * @param isInternal When true, the internal features (e.g. `vibe-coding`) are included.
 */
public fun buildPrimerCliCommands(isInternal: Boolean = false): List<CliktCommand> {
    val commands = mutableListOf<CliktCommand>(
        ResolveCommand(),
        DoctorCommand(),
        ProjectCommand(),
        EditorModuleCommand(),
        ContainerCommand(),
        ToolsCommand(),
        DeviceCommand(),
        IconCommand().subcommands(IconCreateCommand()),
        ModelCommand().subcommands(ModelInfoCommand()),
        CompletionCommand(name = "generate-completion"),
    )

    // Internal-only commands are appended after all the public ones.
    if (isInternal) {
        commands.add(VibeCodingCommand())
    }
    return commands
}

/**
 * Main entry point for the Spatial Primer CLI application.
 */
public fun main(args: Array<String>) {
    // Parse global --json flag before command parsing
    val jsonArgIndex = args.indexOf("--json")
    // These flags are matched anywhere in args, even after a subcommand name, so they work in any
    // position.
    if (jsonArgIndex != -1) {
        GlobalContext.isJsonMode = true
    }

    val noBannerArgIndex = args.indexOf("--no-banner")
    if (noBannerArgIndex != -1) {
        GlobalContext.isNoBannerMode = true
    }

    // Filter out the --json/--no-banner flags from params so they don't confuse command parsing
    val filteredArgs = args.filter { it != "--json" && it != "--no-banner" }.toTypedArray()

    // Uses the default isInternal = false, so internal commands are never registered here.
    val cli = PrimerCli()
        .subcommands(
            buildPrimerCliCommands()
        )
    // Clikt's main handles its own usage errors; any other exception is reduced to its message and
    // exit status 1.
    try {
        cli.main(filteredArgs)
    } catch (e: Exception) {
        System.err.println("Error: ${e.message}")
        exitProcess(1)
    }
}
