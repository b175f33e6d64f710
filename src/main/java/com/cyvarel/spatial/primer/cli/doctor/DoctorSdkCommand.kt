/*
 * Reports PICO SDK installations. With --set-home, it instead writes PICO_HOME into the shell
 * profile and stops there. The scan puts the PICO home first when it is itself an SDK root, then
 * adds the roots SdkDiscovery reports for the user home, and drops repeats by normalized path.
 * Each root is expanded into its version folders and their editor and emulator components, whose
 * versions come from package.xml. Results are kept in fields so that renderJson can print
 * whichever branch ran, as JSON in --json mode or as text otherwise.
 */
package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.ui.Banner
import com.cyvarel.spatial.primer.cli.utils.PathUtils
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.path
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import org.w3c.dom.Element

class DoctorSdkCommand : CliktCommand(name = "sdk", help = "Report the PICO SDK installations found"), JsonOutput {
    /**
     * Accepts a directory only; the path is made absolute and normalized before it is written.
     */
    private val setHome by option("--set-home", help = "Set the PICO home (PICO_HOME) in your shell profile")
        .path(canBeFile = false, canBeDir = true)

    private val json = Json { prettyPrint = true }
    /**
     * Both fields are filled by run and read by renderJson, so renderJson describes a real result
     * only after run has set one.
     */
    private var sdkResult: PicoSdkResult? = null
    private var setHomeResult: SetHomeResult? = null

    /**
     * The set-home result wins when present; before any scan, it falls back to a result with found
     * = false.
     */
    override fun renderJson(): String =
        setHomeResult?.let { json.encodeToString(SetHomeResult.serializer(), it) }
            ?: json.encodeToString(PicoSdkResult.serializer(), sdkResult ?: PicoSdkResult(found = false))

    override fun run() {
        if (!GlobalContext.isJsonMode) Banner.print()
        val target = setHome
        if (target != null) {
            val result = writePicoHome(target.toAbsolutePath().normalize())
            setHomeResult = result
            if (GlobalContext.isJsonMode) {
                echoSafe(renderJson())
            } else if (!result.success) {
                echoSafe("Error: could not write PICO_HOME to ${profileFile()}", err = true)
            } else {
                echoSafe("PICO home set: PICO_HOME=\"${result.newPath}\" written to ${profileFile()}")
                echoSafe("Previous PICO_HOME: ${result.oldPath ?: "(not set)"}")
                echoSafe("This applies to new shells; run 'source ${profileFile()}' to use it in the current one.")
            }
            // Failure exits with status 1 in every output mode, after the JSON or error line has
            // been printed.
            if (!result.success) exitProcess(1)
            return
        }

        val home = File(System.getProperty("user.home"))
        val picoHome = PathUtils.getDefaultSdkPath().toAbsolutePath().normalize().toFile()
        val discovery = SdkDiscovery(home)
        // The PICO home goes first because distinctBy keeps the first copy, so it appears once and
        // heads the list even when discovery also reports it.
        val roots = buildList {
            if (discovery.isSdkRoot(picoHome)) add(picoHome)
            addAll(discovery.discover())
        }.distinctBy { it.absoluteFile.normalize() }

        val result = PicoSdkResult(
            found = roots.isNotEmpty(),
            scannedDirectory = home.absolutePath,
            sdks = roots.map { details(it, isPicoHome = it.absoluteFile.normalize() == picoHome) },
        )
        sdkResult = result
        if (GlobalContext.isJsonMode) {
            echoSafe(renderJson())
            return
        }

        echoSafe("PICO home: $picoHome")
        if (!result.found) {
            echoSafe("No PICO SDK installation found (scanned $picoHome and ${home.absolutePath}).")
            echoSafe("Install the tools with 'primer-cli tools install', or point to an existing one with 'primer-cli doctor sdk --set-home DIR'.")
            return
        }
        echoSafe("PICO SDK installations found: ${result.sdks.size}")
        result.sdks.forEach { sdk ->
            val tags = listOfNotNull("PICO home".takeIf { sdk.isPicoHome }, "Spatial Editor.app".takeIf { sdk.isAppBundle })
            echoSafe("")
            echoSafe("- ${sdk.path}" + if (tags.isEmpty()) "" else " (${tags.joinToString(", ")})")
            sdk.versions.forEach { v ->
                echoSafe("    ${v.name}")
                v.components.forEach { c ->
                    echoSafe("      ${c.name.padEnd(9)}${(c.version ?: "(unknown)").padEnd(14)}${c.path}")
                }
            }
        }
    }

    private fun details(root: File, isPicoHome: Boolean): PicoSdkDetails {
        // A root that cannot be listed gives null from listFiles and so has no versions. Hidden
        // folders are skipped and the rest sorted by name; a folder counts as a version only when
        // it holds an editor or emulator subfolder.
        val versions = (root.listFiles() ?: emptyArray())
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .sortedBy { it.name }
            .mapNotNull { dir ->
                val components = listOf("editor", "emulator")
                    .map { File(dir, it) }
                    .filter { it.isDirectory }
                    .map { PicoSdkComponentDetails(it.name, it.absolutePath, packageRevision(File(it, "package.xml"))) }
                if (components.isEmpty()) null else PicoSdkVersionDetails(dir.name, components)
            }
        return PicoSdkDetails(
            path = root.absolutePath,
            isPicoHome = isPicoHome,
            isAppBundle = File(root, "Spatial Editor.app").exists(),
            versions = versions,
        )
    }

    // Reads <revision><major/><minor/><micro/></revision> as written by PackageXmlGenerator.
    private fun packageRevision(packageXml: File): String? {
        if (!packageXml.isFile) return null
        return try {
            val dbFactory = DocumentBuilderFactory.newInstance()
            // Do not resolve external entities or DTDs from package.xml
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            dbFactory.isExpandEntityReferences = false
            val doc = dbFactory.newDocumentBuilder().parse(packageXml)
            // Only the first revision element is read; without one, the version is null.
            val revision = doc.getElementsByTagName("revision").item(0) as? Element ?: return null
            // Missing parts default to 0, so major 1, minor 2 and no micro give "1.2.0".
            listOf("major", "minor", "micro").joinToString(".") {
                revision.getElementsByTagName(it).item(0)?.textContent?.trim() ?: "0"
            }
        } catch (e: Exception) {
            // Any parse or I/O error also yields null rather than failing the whole report.
            null
        }
    }

    /** `~/.zshrc` when the login shell is zsh, else `~/.bashrc`. */
    private fun profileFile(): Path {
        val name = if (System.getenv("SHELL").orEmpty().endsWith("zsh")) ".zshrc" else ".bashrc"
        return Path.of(System.getProperty("user.home"), name)
    }

    // Writes or replaces the one `export PICO_HOME=...` line in the shell profile.
    private fun writePicoHome(dir: Path): SetHomeResult {
        // Read from this process's environment, so it is the value from before the edit, not the
        // one now written.
        val oldPath = System.getenv("PICO_HOME")?.takeIf { it.isNotBlank() }
        val newLine = "export PICO_HOME=\"$dir\""
        return try {
            val profile = profileFile()
            // A missing profile is treated as empty and is created by the write.
            val lines = if (Files.exists(profile)) Files.readAllLines(profile) else emptyList()
            val isPicoHomeLine = Regex("^\\s*export\\s+PICO_HOME=.*")
            val first = lines.indexOfFirst { isPicoHomeLine.matches(it) }
            val updated = if (first < 0) {
                lines + newLine
            } else {
                // Later PICO_HOME export lines are dropped and the first is replaced in place, so
                // ["a", "export PICO_HOME=/x", "b", "export PICO_HOME=/y"] becomes ["a", newLine,
                // "b"]. Filtering keeps every line up to first, so its index is unchanged for
                // mapIndexed.
                lines.filterIndexed { i, l -> i <= first || !isPicoHomeLine.matches(l) }
                    .mapIndexed { i, l -> if (i == first) newLine else l }
            }
            Files.write(profile, updated)
            SetHomeResult(success = true, oldPath = oldPath, newPath = dir.toString())
        } catch (e: Exception) {
            SetHomeResult(success = false, oldPath = oldPath, newPath = dir.toString())
        }
    }
}
