/*
 * Gathers interactive CLI choices for SDK tool commands and detects which tool versions are
 * already installed under an SDK home. Each prompt function returns the value passed in when there
 * is one and asks the user through the supplied prompt function only when there is not.
 * getInstalledVersions scans the home in two passes, first the .metadata subfolders and then the
 * top-level folders. For each candidate it reads the exact revision from package.xml, or falls
 * back to the folder name.
 */
package com.cyvarel.spatial.primer.cli

import com.github.ajalt.clikt.core.UsageError
import com.cyvarel.spatial.primer.cli.ui.PromptUtils
import com.cyvarel.spatial.primer.cli.utils.PathUtils
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Stateless, so every call works only from its arguments, the environment and the file system.
 */
internal object ToolsInteractiveFlow {
    /**
     * Resolution order is the explicit argument, then a non-blank PICO_HOME variable, then the
     * user's answer. A null answer yields the absolute, normalized default SDK path.
     */
    fun promptLocation(provided: Path?): Path {
        provided?.let { return it }
        val envSdkHome = System.getenv("PICO_HOME")
        if (!envSdkHome.isNullOrBlank()) return Paths.get(envSdkHome)
        val defaultLocation = PathUtils.getDefaultSdkPath().toAbsolutePath().normalize().toString()
        val input = PromptUtils.promptPath("Enter SDK installation path", defaultLocation)
        return Paths.get(input ?: defaultLocation)
    }

    fun promptArtifact(
        provided: String?,
        allowAll: Boolean = false,
        promptFunc: (String, String?) -> String?,
    ): String {
        // A provided value is returned without checking it against the artifact list. Only the
        // "agent-vault" spelling is rewritten.
        provided?.let { value ->
            return if (value == "agent-vault") "agent_vault" else value
        }
        // With allowAll, "all" comes first and so becomes the default. Otherwise the default is
        // the first artifact name.
        val options = buildList {
            if (allowAll) add("all")
            addAll(ToolArtifact.entries.map { toolName(it) })
        }
        val default = options.first()
        val selected = PromptUtils.promptListSelection(
            text = "Select tool artifact",
            options = options,
            default = default,
            predefined = null,
            promptFunc = promptFunc,
        )
        // Applies the same hyphen-to-underscore rewrite as a provided value, so both paths return
        // one spelling.
        return if (selected == "agent-vault") "agent_vault" else selected
    }

    fun promptSource(
        provided: DownloadSource?,
        allowAll: Boolean = false,
        promptFunc: (String, String?) -> String?,
    ): String {
        // Returns the enum constant's name unchanged, while prompted answers come from the literal
        // option strings.
        provided?.let { return it.name }
        val options = buildList {
            if (allowAll) add("all")
            add("cn")
            add("global")
        }
        val default = if (options.contains("internal")) "internal" else options.first()
        return PromptUtils.promptListSelection(
            text = "Select download source",
            options = options,
            default = default,
            predefined = null,
            promptFunc = promptFunc,
        )
    }

    fun promptVersion(
        provided: String?,
        versions: List<String>,
        promptFunc: (String, String?) -> String?,
    ): String {
        provided?.let { return it }
        // An empty list would leave no default, so it is rejected as a usage error before
        // prompting.
        if (versions.isEmpty()) throw UsageError("No versions available to select.")
        val default = versions.first()
        return PromptUtils.promptListSelection(
            text = "Select version",
            options = versions,
            default = default,
            predefined = null,
            promptFunc = promptFunc,
        )
    }

    fun promptPlatform(
        provided: String?,
        promptFunc: (String, String?) -> String?,
    ): Platform {
        if (provided != null) {
            // An explicit value that Platform.fromCli rejects is a hard error listing the accepted
            // values. A prompted answer that cannot be parsed is not an error.
            return Platform.fromCli(provided) ?: throw UsageError(
                "Invalid value for --platform: '$provided'. Choose from ${Platform.cliValues().joinToString(", ")}."
            )
        }
        val options = Platform.cliValues()
        val default = Platform.SPATIAL.cliValue
        val selected = PromptUtils.promptListSelection(
            text = "Select platform for agent-vault",
            options = options,
            default = default,
            predefined = null,
            promptFunc = promptFunc,
        )
        // Unparseable selections fall back to SPATIAL rather than failing.
        return Platform.fromCli(selected) ?: Platform.SPATIAL
    }

    fun promptLicenseAgreement(promptFunc: (String, String?) -> String?): Boolean {
        // A missing resource or a read error still yields text to print, so the prompt is always
        // shown.
        val licenseText = try {
            val stream = javaClass.classLoader.getResourceAsStream("license/pico_spatial_sdk_license.txt")
            if (stream != null) stream.bufferedReader().use { it.readText() } else "License agreement not found. Proceeding with default terms."
        } catch (e: Exception) {
            "Error loading license: ${e.message}"
        }

        println(licenseText)
        val accept = promptFunc("Do you accept the license agreement? [y/N]", "N")?.lowercase()
        // Case-insensitive "y" or "yes" accepts. A null answer, an empty answer or anything else
        // declines.
        return accept == "y" || accept == "yes"
    }

    fun getInstalledVersions(location: Path, artifact: ToolArtifact): Set<String> {
        val installed = mutableSetOf<String>()
        // A missing path or a non-directory returns an empty set instead of throwing.
        if (!Files.exists(location) || !Files.isDirectory(location)) return installed

        // 1. Gather all candidate version directories (matrix versions and flat top-level folders)
        val candidateDirs = mutableMapOf<String, Path>()

        // Matrix layout: look into .metadata
        val metadataRoot = location.resolve(".metadata")
        if (Files.exists(metadataRoot) && Files.isDirectory(metadataRoot)) {
            Files.list(metadataRoot).use { stream ->
                stream
                    .filter { Files.isDirectory(it) }
                    .forEach { dir ->
                        val minor = dir.fileName.toString()
                        val toolDir = InstallLayoutResolver.resolveToolDir(
                            picoHome = location,
                            minorVersion = minor,
                            tool = toolName(artifact),
                            platform = platformForResolver(artifact),
                        )
                        // putIfAbsent keeps the first resolved directory for a minor name, so the
                        // flat pass below cannot override a .metadata entry.
                        candidateDirs.putIfAbsent(minor, toolDir)
                    }
            }
        }

        // Flat layout fallback or flat/all artifacts: list subdirectories directly
        Files.list(location).use { stream ->
            stream
                .filter { Files.isDirectory(it) && it.fileName.toString() != ".metadata" }
                .forEach { dir ->
                    val minor = dir.fileName.toString()
                    // Top-level folders only add minors not already found under .metadata. For
                    // example, folders 1.2 and 1.3 with only .metadata/1.2 give 1.3 a flat-pass
                    // entry.
                    if (!candidateDirs.containsKey(minor)) {
                        val toolDir = InstallLayoutResolver.resolveToolDir(
                            picoHome = location,
                            minorVersion = minor,
                            tool = toolName(artifact),
                            platform = platformForResolver(artifact),
                        )
                        candidateDirs[minor] = toolDir
                    }
                }
        }

        // 2. Check each candidate directory for the actual artifact installation (package.xml)
        for ((minor, artifactDir) in candidateDirs) {
            // Candidates whose resolved tool directory does not exist contribute nothing.
            if (Files.exists(artifactDir) && Files.isDirectory(artifactDir)) {
                val packageXml = artifactDir.resolve("package.xml")
                if (Files.exists(packageXml)) {
                    // Any failure here, such as a parser that rejects one of the features below,
                    // malformed XML or a file that is not valid UTF-8, falls back to recording the
                    // folder name.
                    try {
                        val content = Files.readString(packageXml)
                        val dbFactory = DocumentBuilderFactory.newInstance()
                        // Do not resolve external entities or DTDs from package.xml
                        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                        dbFactory.isExpandEntityReferences = false
                        val dBuilder = dbFactory.newDocumentBuilder()
                        // Parses from the already-read string as UTF-8 bytes rather than from the
                        // path.
                        val doc = dBuilder.parse(content.byteInputStream())
                        val revisionNodes = doc.getElementsByTagName("revision")
                        if (revisionNodes.length > 0) {
                            // Only the first revision element is used.
                            val revision = revisionNodes.item(0) as Element
                            // Missing parts default to "0". For example, major 1 and minor 4 with
                            // no micro produce "1.4.0".
                            val major = revision.getElementsByTagName("major").item(0)?.textContent ?: "0"
                            val minorRev = revision.getElementsByTagName("minor").item(0)?.textContent ?: "0"
                            val micro = revision.getElementsByTagName("micro").item(0)?.textContent ?: "0"
                            val exactVersion = "$major.$minorRev.$micro"
                            installed.add(exactVersion)
                        } else {
                            // A package.xml with no revision element still counts the folder as
                            // installed, under its folder name.
                            installed.add(minor)
                        }
                    } catch (e: Exception) {
                        installed.add(minor)
                    }
                } else {
                    // Check if it contains any non-dot files/directories (actual tool files)
                    val hasFiles = Files.list(artifactDir).use { s ->
                        s.anyMatch { !it.fileName.toString().startsWith(".") }
                    }
                    // A directory holding only dot-entries, or nothing at all, is not treated as
                    // an installation.
                    if (hasFiles) {
                        installed.add(minor)
                    }
                }
            }
        }

        // Because the result is a set, two folders that report the same exact revision collapse
        // into one entry.
        return installed
    }
}
