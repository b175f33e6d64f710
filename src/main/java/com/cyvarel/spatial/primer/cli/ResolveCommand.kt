/*
 * Implements the "resolve" command, which turns an optional primer and SDK version into a full set
 * of compatible versions and a Gradle Kotlin DSL snippet. The command loads the metadata first.
 * VersionResolver then picks versions from the compatibility data, and DependencyEmitter builds
 * the SDK config and snippet for those versions. Both results feed one ResolveReport, which is
 * printed as pretty JSON or as aligned text lines, depending on --format.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.metadata.DependencyEmitter
import com.cyvarel.spatial.primer.cli.metadata.MetadataLoader
import com.cyvarel.spatial.primer.cli.metadata.ResolveInput
import com.cyvarel.spatial.primer.cli.metadata.VersionResolver
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.OutputFormat
import com.cyvarel.spatial.primer.cli.output.ResolveReport
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import com.cyvarel.spatial.primer.cli.ui.Banner
import kotlinx.serialization.json.Json

class ResolveCommand : CliktCommand(
    name = "resolve",
    help = "Resolve recommended versions and emit Gradle Kotlin DSL snippets"
) {

    private val primerVersion by option("--primer", help = "Primer library version (com.cyvarel.spatial:primer:<ver>)", hidden = true)
    private val sdkVersion by option("--sdk", help = "Spatial SDK BOM version (com.cyvarel.spatial:bom:<ver>)")
    private val compatibilityFile by option("--compat", help = "Compatibility JSON file (default: built-in)").path(mustExist = true, canBeFile = true, canBeDir = false)
    private val sdkDepsFile by option("--sdkdeps", help = "SDK dependencies JSON file (default: built-in)").path(mustExist = true, canBeFile = true, canBeDir = false)
    /**
     * Choices are keyed by enum constant name and matched case-insensitively, so "--format JSON"
     * selects OutputFormat.json; omitting the option gives text.
     */
    private val format by option("--format", help = "Output format (text/json)")
        .choice(OutputFormat.values().associateBy { it.name }, ignoreCase = true)
        .default(OutputFormat.text)

    override fun run() {
        // Under global JSON mode, a command that does not implement JsonOutput prints the
        // unsupported-output message and exits before loading anything.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }
        // The banner is skipped whenever output is JSON, so stdout holds only the encoded report.
        if (!GlobalContext.isJsonMode && format != OutputFormat.json) {
            Banner.print()
        }
        // One Json instance serves both for reading metadata, where unknown keys are ignored, and
        // for encoding the report with indentation.
        val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
        }
        val loader = MetadataLoader(json)
        // An omitted --compat or --sdkdeps passes a null path to the loader; the option help names
        // built-in data as the default.
        val compat = loader.loadCompatibility(compatibilityFile)
        val sdkDeps = loader.loadSdkDependencies(sdkDepsFile)

        val resolver = VersionResolver()
        val resolvedVersions = resolver.resolve(
            ResolveInput(
                primerVersion = primerVersion,
                sdkVersion = sdkVersion
            ),
            compat
        )

        val emitter = DependencyEmitter()
        val emitted = emitter.emit(
            resolvedVersions.resolved.primerVersion,
            resolvedVersions.resolved.spatialSDKVersion,
            sdkDeps
        )

        // The report keeps the requested versions alongside the resolved ones; its notes list
        // resolver warnings first, then emitter notes.
        val report = ResolveReport(
            primerVersion,
            sdkVersion,
            resolvedVersions.resolved,
            emitted.sdkConfigVersion,
            emitted.sdkConfig,
            resolvedVersions.warnings + emitted.notes,
            emitted.gradleKtsSnippet
        )

        when (format) {
            OutputFormat.json -> {
                println(json.encodeToString(ResolveReport.serializer(), report))
            }
            OutputFormat.text -> {
                printText(report)
            }
        }
    }

    private fun printText(report: ResolveReport) {
        report.notes.forEach { println("# NOTE: $it") }
        println("Spatial SDK Version    : ${report.resolved.spatialSDKVersion}")
        println("Kotlin Version         : ${report.resolved.kotlinVersion}")
        println("Compose Runtime Version: ${report.resolved.composeRuntimeVersion}")
        report.sdkConfigUsed.spatialToolsVersion?.let { println("Spatial Tools Version  : $it") }
        report.sdkConfigUsed.spatialToolsPluginVersion?.let { println("Spatial Tools Plugin   : $it") }
        report.sdkConfigUsed.spatialBlockTag?.let { println("Spatial Block Tag      : $it") }
        // A differing key means the SDK config came from another SDK version: resolved 1.2.0 with
        // config key 1.1.0 prints "1.1.0 (fallback)".
        if (report.sdkConfigVersionUsed != report.resolved.spatialSDKVersion) {
            println("sdkDependenciesKey     : ${report.sdkConfigVersionUsed} (fallback)")
        }
        println()
        println(report.gradleKtsSnippet)
    }
}
