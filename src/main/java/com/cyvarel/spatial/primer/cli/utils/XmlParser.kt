/*
 * Parses the tools configuration XML into ArtifactInfo entries for one tool. It keeps only the
 * entries whose os and arch match the running JVM, after both sides are normalized to common
 * names. It sorts them newest first by numeric version comparison. getBestArtifact builds on that
 * list by exact version string.
 */
package com.cyvarel.spatial.primer.cli.utils

import com.cyvarel.spatial.primer.cli.ToolArtifact
import com.cyvarel.spatial.primer.cli.toolName
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Reads the tools configuration XML:
 * `<tools><tool name="emulator"><artifact version="…" os="linux" arch="aarch64" checksum="<sha-1>" url="…"/></tool></tools>`.
 */
object XmlParser {
    /** The entries of [artifact] that fit this machine's OS and CPU, newest version first. */
    fun getAllVersions(xml: String, artifact: ToolArtifact): List<ArtifactInfo> {
        // The JVM properties are normalized the same way as the XML attributes, so "Mac OS X" and
        // "darwin" both compare as "macos".
        val os = normalizeOs(System.getProperty("os.name"))
        val arch = normalizeArch(System.getProperty("os.arch"))
        // The comparator passes b before a, which reverses compareVersions and puts the newest
        // version first.
        return parse(xml, artifact)
            .filter { normalizeOs(it.os) == os && normalizeArch(it.arch) == arch }
            .sortedWith { a, b -> compareVersions(b.version, a.version) }
    }

    /** The entry of [artifact] for [version] on this machine, or null. */
    fun getBestArtifact(xml: String, artifact: ToolArtifact, version: String): ArtifactInfo? =
        getAllVersions(xml, artifact).firstOrNull { it.version == version }

    private fun parse(xml: String, artifact: ToolArtifact): List<ArtifactInfo> {
        // Entity and external DTD loading are turned off before the document builder is created.
        val dbFactory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs from the downloaded configuration
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        dbFactory.isExpandEntityReferences = false
        // `byteInputStream` encodes the string as UTF-8 bytes for the parser.
        val doc = dbFactory.newDocumentBuilder().parse(xml.byteInputStream())
        val tools = doc.getElementsByTagName("tool")
        val result = mutableListOf<ArtifactInfo>()
        for (i in 0 until tools.length) {
            val tool = tools.item(i) as Element
            // Only `<tool>` elements whose name attribute equals `toolName(artifact)` contribute
            // entries.
            if (tool.getAttribute("name") != toolName(artifact)) continue
            val entries = tool.getElementsByTagName("artifact")
            for (j in 0 until entries.length) {
                val e = entries.item(j) as Element
                // A missing attribute comes back from DOM getAttribute as an empty string, so it
                // never matches a real OS or version.
                result.add(
                    ArtifactInfo(
                        url = e.getAttribute("url"),
                        checksum = e.getAttribute("checksum"),
                        version = e.getAttribute("version"),
                        os = e.getAttribute("os"),
                        arch = e.getAttribute("arch"),
                    )
                )
            }
        }
        return result
    }

    private fun normalizeOs(os: String): String {
        val lower = os.lowercase()
        return when {
            // Mac is tested before "win" because "darwin" contains "win". "Windows 10" still maps
            // to "windows", and unknown names pass through lowercased.
            lower.contains("mac") || lower.contains("darwin") || lower.contains("osx") -> "macos"
            lower.contains("win") -> "windows"
            lower.contains("linux") -> "linux"
            else -> lower
        }
    }

    private fun normalizeArch(arch: String): String {
        // For example, "AMD64" and "x64" both become "x86_64", and "arm64" becomes "aarch64".
        return when (val lower = arch.lowercase()) {
            "amd64", "x86_64", "x64" -> "x86_64"
            "aarch64", "arm64" -> "aarch64"
            else -> lower
        }
    }

    /**
     * Compares part by part, with missing or non-numeric parts counted as 0. "1.10.0" vs "1.9"
     * compares 10 with 9, so it returns positive. "1.2" vs "1.2.0" returns 0.
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".", "-").map { it.toIntOrNull() ?: 0 }
        val pb = b.split(".", "-").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
