/*
 * Runs a Gradle project inspection when `doctor` is called without a subcommand. It checks for a
 * settings file, loads SDK dependency metadata and passes the project to DoctorEngine with the
 * chosen mode, strictness and optional module and variant. While the engine works it reports
 * progress through a stderr callback and drives a live tail through TailRenderer's start, update
 * and end callbacks. The resulting DoctorReport is printed as pretty JSON or as colored text, and
 * its exitCode ends the process.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.path
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.doctor.DoctorEngine
import com.cyvarel.spatial.primer.cli.doctor.DoctorMode
import com.cyvarel.spatial.primer.cli.doctor.DoctorSdkCommand
import com.cyvarel.spatial.primer.cli.metadata.MetadataLoader
import com.cyvarel.spatial.primer.cli.output.DoctorReport
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.OutputFormat
import com.cyvarel.spatial.primer.cli.output.Severity
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.ui.Banner
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json

class DoctorCommand : CliktCommand(
    name = "doctor",
    help = "Inspect a Gradle project against the compatibility table (offline by default)",
    invokeWithoutSubcommand = true,
) , JsonOutput {
    init {
        subcommands(DoctorSdkCommand())
    }

    /**
     * Shows a rolling window of the last `lines` progress lines in gray on System.err, redrawn in
     * place with ANSI cursor moves. Every method does nothing unless `interactive` is true. All
     * state changes happen under `lock`, so concurrent calls cannot interleave their escape
     * sequences.
     */
    private class TailRenderer(
        private val enabled: Boolean,
        private val lines: Int = 3,
    ) {
        private val lock = Any()
        /**
         * Never holds more than `lines` entries, because update drops the oldest entry before
         * appending.
         */
        private val buf = ArrayDeque<String>(lines)
        /**
         * active is true only between start and end; rendered records whether blank rows have been
         * reserved on screen, so end knows whether there is anything to erase.
         */
        private var active = false
        private var rendered = false

        /**
         * Computed once at construction; a console must be attached and PRIMER_CLI_NO_TAIL must
         * not be "1".
         */
        private val interactive: Boolean =
            enabled && System.console() != null && System.getenv("PRIMER_CLI_NO_TAIL")?.trim() != "1"

        fun start() {
            if (!interactive) return
            synchronized(lock) {
                active = true
                rendered = false
                buf.clear()
            }
        }

        fun update(line: String) {
            if (!interactive) return
            synchronized(lock) {
                // Updates that arrive before start or after end are ignored.
                if (!active) return
                if (buf.size == lines) buf.removeFirst()
                buf.addLast(line)
                render()
            }
        }

        fun end() {
            if (!interactive) return
            synchronized(lock) {
                if (!active) return
                // Erases only when render has reserved rows; otherwise the cursor-up in clear
                // would move over unrelated earlier output.
                if (rendered) clear()
                active = false
                rendered = false
                buf.clear()
            }
        }

        private fun render() {
            val gray = "\u001B[90m"
            val rst = "\u001B[0m"
            val up = "\u001B[${lines}A"
            val clear = "\u001B[2K"
            val out = System.err

            // The first render prints `lines` blank rows, so the cursor-up that follows lands on
            // the top of this reserved block instead of on earlier output.
            if (!rendered) {
                repeat(lines) { out.println() }
                rendered = true
            }

            out.print(up)
            val shown = buf.toList()
            for (i in 0 until lines) {
                // Aligns the buffer to the bottom row: with lines=3 and one entry, i=0 and i=1
                // give indices -2 and -1, so getOrNull returns null and those rows stay blank,
                // while i=2 gives index 0, placing the newest line on the last row.
                val text = shown.getOrNull(shown.size - lines + i)
                out.print(clear)
                if (!text.isNullOrBlank()) {
                    out.print(gray)
                    out.print(text)
                    out.print(rst)
                }
                // Each row ends with a newline, which leaves the cursor just below the block,
                // ready for the next cursor-up.
                out.print("\n")
            }
            out.flush()
        }

        private fun clear() {
            val out = System.err
            val up = "\u001B[${lines}A"
            val clear = "\u001B[2K"
            out.print(up)
            for (i in 0 until lines) {
                out.print(clear)
                if (i < lines - 1) out.print("\u001B[1B\r")
            }
            // After the loop the cursor sits on the last row of the block; this final step down
            // returns it to the line below the block, which is where render left it. The erased
            // rows stay as blank lines.
            out.print("\u001B[1B\r")
            out.flush()
        }
    }

    /**
     * Clikt rejects a missing path or a regular file before run starts.
     */
    private val dir by option("--dir", help = "Target Gradle project directory (default: current)")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .default(Path.of("."))

    private val strict by option("--strict", help = "Treat WARN as ERROR and return non-zero exit code")
        .flag(default = false)

    private val full by option(
        "--full",
        help = "Run full inspection (invokes the target project's Gradle wrapper to resolve versions when offline scanning is incomplete)"
    )
        .flag(default = false)

    private val quiet by option("--quiet", help = "Suppress progress output (useful with --format json)")
        .flag(default = false)

    private val gradleModule by option("--module", help = "Advanced: target a specific Gradle project path (e.g. :app)")

    private val gradleVariant by option(
        "--variant",
        help = "Advanced: prefer this Android build type/variant when resolving dependency versions (e.g. debug)"
    )

    /**
     * Matches enum names case-insensitively, so "JSON" selects OutputFormat.json.
     */
    private val format by option("--format", help = "Output format (text/json)")
        .choice(OutputFormat.entries.associateBy { it.name }, ignoreCase = true)
        .default(OutputFormat.text)

    override fun run() {
        // Because invokeWithoutSubcommand is true, Clikt calls this run as well when a subcommand
        // such as DoctorSdkCommand is chosen; returning here leaves the work to the subcommand.
        if (currentContext.invokedSubcommand != null) return

        val exitCode = runInspect()
        // exitProcess ends the JVM, while runInspect itself only returns the code.
        exitProcess(exitCode)
    }

    fun runInspect(): Int {
        // Either the global JSON mode or --format json suppresses the banner and the text report.
        val jsonOut = GlobalContext.isJsonMode || format == OutputFormat.json
        if (!jsonOut) {
            Banner.print()
            echoSafe("Interactive mode: Inspecting project...")
            echoSafe("Target Directory : ${dir.toAbsolutePath().normalize()}")
        }
        // Only the directory root is checked, so a subproject directory without its own settings
        // file is rejected with a usage error.
        if (!dir.resolve("settings.gradle.kts").toFile().exists() &&
            !dir.resolve("settings.gradle").toFile().exists()
        ) {
            throw UsageError("Target directory does not appear to be a Gradle project root (missing settings.gradle(.kts)). Please run 'doctor' from the project root or specify --dir.")
        }

        // The same instance decodes the metadata, skipping unknown keys, and encodes the report,
        // so JSON output is pretty-printed.
        val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
        val metadataLoader = MetadataLoader(json)
        val sdkDeps = metadataLoader.loadSdkDependencies(null)

        val engine = DoctorEngine(
            metadataLoader = metadataLoader,
            sdkDeps = sdkDeps,
        )

        // Offline-only is the default; --full lets the engine choose how to resolve versions.
        val mode = if (full) DoctorMode.Auto else DoctorMode.OfflineOnly
        // The environment variable is read on every message, so either --quiet or
        // PRIMER_CLI_QUIET=1 silences progress.
        val progress = { msg: String ->
            val quietFromEnv = System.getenv("PRIMER_CLI_QUIET")?.trim() == "1"
            if (!quiet && !quietFromEnv) System.err.println(msg)
        }

        // The same two quiet switches disable the tail; TailRenderer additionally requires a
        // console.
        val tailEnabled = !quiet && System.getenv("PRIMER_CLI_QUIET")?.trim() != "1"
        val tail = TailRenderer(enabled = tailEnabled)

        val report = engine.run(
            projectPath = dir,
            strict = strict,
            mode = mode,
            gradleModule = gradleModule,
            gradleVariant = gradleVariant,
            progress = progress,
            tailStart = { tail.start() },
            tailUpdate = { tail.update(it) },
            tailEnd = { tail.end() },
        )

        if (jsonOut) {
            echoSafe(json.encodeToString(DoctorReport.serializer(), report))
        } else {
            printText(report)
        }

        // The exit code comes from the engine's report, so the effect of --strict on it is decided
        // there.
        return report.exitCode
    }

    /**
     * Prints each detected version that is present, with its source, then the recommended
     * versions, then one block per finding: a severity tag, the message, an optional suggestion
     * and a blank line.
     */
    private fun printText(report: DoctorReport) {
        val RESET = "\u001B[0m"

        // 24-bit ANSI foreground color sequences, each reset after its tag.
        val ROYAL_BLUE = "\u001B[38;2;49;82;123m"
        // Tomato Red
        val TOMATO_RED = "\u001B[38;2;222;82;41m"
        // Cardinal Red
        val DARK_RED = "\u001B[38;2;157;61;53m"
        val GOLD_YELLOW = "\u001B[38;2;239;181;90m"

        echoSafe("Project: ${report.projectPath}")
        report.detected.kotlinVersion?.let { echoSafe("Kotlin                : ${it.value} (${printTextSource(report, it.file, it.line)})") }
        report.detected.composeCompilerVersion?.let { echoSafe("Compose Compiler      : ${it.value} (${printTextSource(report, it.file, it.line)})") }
        report.detected.composeRuntimeVersion?.let { echoSafe("Compose Runtime       : ${it.value} (${printTextSource(report, it.file, it.line)})") }
        report.detected.composeRuntimeArtifactVersion?.let { echoSafe("Compose Runtime Module: ${it.value} (${printTextSource(report, it.file, it.line)})") }
        report.detected.spatialSdkVersion?.let { echoSafe("Spatial SDK           : ${it.value} (${printTextSource(report, it.file, it.line)})") }

        report.detected.spatialToolsVersion?.let { echoSafe("Spatial Tools Version : ${it.value} (${printTextSource(report, it.file, it.line)})") }
        report.detected.spatialToolsPluginVersion?.let { echoSafe("Spatial Tools Plugin  : ${it.value} (${printTextSource(report, it.file, it.line)})") }

        echoSafe("")
        val recommended =
            "sdk=${report.recommended.spatialSDKVersion}, kotlin=${report.recommended.kotlinVersion}, composeRuntime=${report.recommended.composeRuntimeVersion}"
        echoSafe("Recommended: $recommended")

        echoSafe("")
        // Returns early, so nothing is printed after "No issues found."
        if (report.findings.isEmpty()) {
            echoSafe("No issues found.")
            return
        }
        report.findings.forEach { finding ->
            val prefix = when (finding.severity) {
                Severity.ERROR   -> "${DARK_RED}[ERROR]${RESET}"
                Severity.MISSING -> "${TOMATO_RED}[MISSING]${RESET}"
                Severity.WARN    -> "${GOLD_YELLOW}[WARN]${RESET}"
                Severity.INFO    -> "${ROYAL_BLUE}[INFO]${RESET}"
            }
            echoSafe("$prefix ${finding.message}")
            if (!finding.suggestion.isNullOrBlank()) {
                echoSafe(finding.suggestion)
            }
            echoSafe("")
        }
    }

    /**
     * The inspection's JSON is encoded directly from the report in runInspect; this override
     * returns an empty object.
     */
    override fun renderJson(): String {
        return "{}"
    }
    private fun printTextSource(report: DoctorReport, evFile: String, evLine: Int): String {
        // Virtual sources (gradle:...) are shown as "Gradle".
        //
        // If the evidence points to a file under the target project, show a project-relative path.
        if (evFile.startsWith("gradle:")) return "Gradle"
        val root = report.projectPath
        return try {
            val rp = Path.of(root).toAbsolutePath().normalize()
            val fp = Path.of(evFile).toAbsolutePath().normalize()
            val rel = if (fp.startsWith(rp)) rp.relativize(fp).toString() else evFile
            if (evLine > 0) "$rel:$evLine" else rel
        } catch (_: Throwable) {
            if (evLine > 0) "$evFile:$evLine" else evFile
        }
    }
}
