/*
 * Downloads project templates for a channel and minor version and unpacks them into the SDK's
 * template directory. downloadAndExtractTemplates fetches a JSON configuration and takes the first
 * version listed for the minor version. It then builds that version's zip URL, downloads the zip
 * to a temporary file, extracts it and writes package metadata into the directory. The temporary
 * file is deleted in a finally block. Most failures are printed and reported as false or null
 * rather than thrown, and isTemplateAvailableLocally checks the same directory.
 */
package com.cyvarel.spatial.primer.cli.template

import com.cyvarel.spatial.primer.cli.ToolArtifact
import com.cyvarel.spatial.primer.cli.utils.DownloadUtils
import com.cyvarel.spatial.primer.cli.utils.PackageXmlGenerator
import com.cyvarel.spatial.primer.cli.utils.PathUtils
import com.cyvarel.spatial.primer.cli.utils.VendorUrl
import com.cyvarel.spatial.primer.cli.workspace.InstallLayoutResolver
import kotlinx.serialization.json.Json
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipInputStream

object TemplateManager {
    /**
     * Unknown keys are ignored so that extra fields in the remote JSON do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Resolve the configuration URL based on channel.
     */
    fun getConfigurationUrl(channel: String): String {
        // Matching ignores case, "internal" maps to an empty string, and any unrecognised channel
        // falls back to the "cn" URL.
        return when (channel.lowercase()) {
            "cn" -> "https://devtools.vendor.example/obj/spatial-toolbox/online/primer-cli/primer-cli.json"
            "global" -> "https://devtools.vendor.example/obj/spatial-toolbox/oversea/primer-cli/primer-cli.json"
            "internal" -> ""
            else -> "https://devtools.vendor.example/obj/spatial-toolbox/online/primer-cli/primer-cli.json"
        }
    }

    /**
     * Fetch the configuration JSON from the appropriate URL.
     */
    fun fetchConfiguration(channel: String): TemplateConfig? {
        val urlStr = VendorUrl.resolve(getConfigurationUrl(channel))
        // An empty resolved URL returns null without any network request.
        if (urlStr.isEmpty()) {
            return null
        }
        // Network, URL and parse errors are all printed and turned into null, so callers only need
        // to check for null.
        return try {
            val url = URL(urlStr)
            val jsonString = url.readText()
            json.decodeFromString<TemplateConfig>(jsonString)
        } catch (e: Exception) {
            println("Failed to fetch template configuration from $urlStr: ${e.message}")
            null
        }
    }

    /**
     * Get a list of available template versions for a specified minor version.
     */
    fun getAvailableTemplateVersions(config: TemplateConfig, minorVersion: String = "0.11"): List<String> {
        // templates is a list of maps keyed by minor version, and the first map with a non-empty
        // list wins. For example, [{"0.10":["1.0"]},{"0.11":["1.2","1.1"]}] with "0.11" returns
        // ["1.2","1.1"].
        for (versionMap in config.templates) {
            val versions = versionMap[minorVersion]
            if (!versions.isNullOrEmpty()) {
                return versions
            }
        }
        return emptyList()
    }

    /**
     * Extract the latest version of templates.
     */
    fun getLatestTemplateVersion(config: TemplateConfig, minorVersion: String = "0.11"): String? {
        // "Latest" is simply the first entry, so this relies on the list's order rather than
        // comparing version strings.
        return getAvailableTemplateVersions(config, minorVersion).firstOrNull()
    }

    fun getTemplateDownloadUrl(channel: String, minorVersion: String, specificVersion: String): String {
        val baseUrl = when (channel.lowercase()) {
            "cn" -> "https://devtools.vendor.example/obj/spatial-toolbox/online/templates"
            "global" -> "https://devtools.vendor.example/obj/spatial-toolbox/oversea/templates"
            "internal" -> ""
            else -> "https://devtools.vendor.example/obj/spatial-toolbox/online/templates"
        }
        // For example, channel "cn", minor "0.11" and version "1.2" build
        // ".../online/templates/0.11/templates-1.2.zip" before VendorUrl.resolve is applied.
        return VendorUrl.resolve("$baseUrl/$minorVersion/templates-$specificVersion.zip")
    }

    /**
     * Return the local directory in which to unzip downloaded templates.
     */
    fun getTemplateStorageDir(minorVersion: String = "0.11"): Path {
        val sdkPath = PathUtils.getDefaultSdkPath()
        return InstallLayoutResolver.resolveToolDir(sdkPath, minorVersion, "templates")
    }

    /**
     * Check if the templates for a specific minor version are already downloaded.
     */
    fun isTemplateAvailableLocally(minorVersion: String = "0.11"): Boolean {
        val dir = getTemplateStorageDir(minorVersion)
        // The stream from Files.list is closed by use, and the result is true only if the
        // directory holds at least one entry of any kind.
        return Files.exists(dir) && Files.isDirectory(dir) && Files.list(dir).use { it.findAny().isPresent }
    }

    /**
     * Orchestrate the fetching, downloading, and extracting of the required templates.
     */
    fun downloadAndExtractTemplates(channel: String = "cn", minorVersion: String = "0.11"): Boolean {
        println("Fetching template configuration...")
        // fetchConfiguration has already printed the reason, so a null result just returns false.
        val config = fetchConfiguration(channel) ?: return false

        val latestVersion = getLatestTemplateVersion(config, minorVersion)
        if (latestVersion == null) {
            println("No templates found for minor version $minorVersion in configuration.")
            return false
        }

        val urlStr = getTemplateDownloadUrl(channel, minorVersion, latestVersion)
        val destDir = getTemplateStorageDir(minorVersion)
        val tempZip = Files.createTempFile("templates-$latestVersion", ".zip")

        try {
            println("Downloading templates version $latestVersion from $urlStr...")
            val success = DownloadUtils.downloadFile(urlStr, tempZip)
            if (!success) {
                println("Failed to download templates.")
                return false
            }

            println("Extracting templates to ${destDir}...")
            // Existing contents are not cleared: extracted files overwrite same-named files, but
            // files absent from the new zip remain.
            if (!Files.exists(destDir)) {
                Files.createDirectories(destDir)
            }

            extractZip(tempZip, destDir)
            // Metadata is written only after extraction completes, so an extraction exception
            // skips it.
            PackageXmlGenerator.generate(destDir, ToolArtifact.templates, latestVersion, true)
            println("Templates successfully downloaded and extracted.")
            return true
        } catch (e: Exception) {
            println("Error during template download and extraction: ${e.message}")
            return false
        } finally {
            // Clean up temp file
            try {
                // Deletion errors are swallowed so that cleanup cannot replace the method's return
                // value.
                Files.deleteIfExists(tempZip)
            } catch (ignore: Exception) {
            }
        }
    }

    private fun extractZip(zipFilePath: Path, destDirectory: Path) {
        ZipInputStream(Files.newInputStream(zipFilePath)).use { zis ->
            var zipEntry = zis.nextEntry
            while (zipEntry != null) {
                // Entries under a leading "templates/" folder are unpacked directly into the destination
                val fileName = if (zipEntry.name.startsWith("templates/")) {
                    // Because the name starts with the prefix, this strips exactly that prefix,
                    // and the bare "templates/" entry becomes empty and is skipped.
                    zipEntry.name.substringAfter("templates/")
                } else {
                    zipEntry.name
                }
                if (fileName.isEmpty()) {
                    zipEntry = zis.nextEntry
                    continue
                }
                val newFilePath = destDirectory.resolve(fileName)
                // An entry that would land outside the destination, such as "../x", aborts
                // extraction. The caller catches this and returns false, and files already written
                // stay in place.
                if (!newFilePath.normalize().startsWith(destDirectory.normalize())) {
                    throw Exception("Bad zip entry: ${zipEntry.name}")
                }

                if (zipEntry.isDirectory) {
                    Files.createDirectories(newFilePath)
                } else {
                    // Parent directories are created here because a zip may contain file entries
                    // without matching directory entries.
                    Files.createDirectories(newFilePath.parent)
                    Files.newOutputStream(newFilePath).use { fos ->
                        val buffer = ByteArray(1024)
                        var len: Int
                        // read returns -1 at the end of the current entry, which ends the copy for
                        // that file only.
                        while (zis.read(buffer).also { len = it } > 0) {
                            fos.write(buffer, 0, len)
                        }
                    }
                }
                zipEntry = zis.nextEntry
            }
            zis.closeEntry()
        }
    }
}
