package com.cyvarel.spatial.primer.cli.utils

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

object ConfigFetcher {
    sealed class ConfigResult {
        data class Success(val xml: String) : ConfigResult()
        data class Cached(val xml: String) : ConfigResult()
        object Error : ConfigResult()
    }

    /**
     * Resolve the tools configuration URL based on source (no remote for INTERNAL).
     */
    private fun getConfigurationUrl(source: DownloadSource): String {
        return when (source) {
            DownloadSource.CN -> "https://devtools.vendor.example/obj/spatial-toolbox/online/primer-cli/tools.xml"
            DownloadSource.GLOBAL -> "https://devtools.vendor.example/obj/spatial-toolbox/oversea/primer-cli/tools.xml"
            DownloadSource.INTERNAL -> ""
        }
    }

    /** The last fetched configuration of [source], kept in the PICO home beside (not in) the version folders. */
    private fun cacheFile(source: DownloadSource): Path =
        PathUtils.getDefaultSdkPath().resolve("tools-config-${source.name.lowercase()}.xml")

    /**
     * Fetch the tools configuration XML for [source] and keep a copy in the cache; when the fetch
     * fails, fall back to the cached copy, else [ConfigResult.Error].
     */
    fun fetchConfigWithStatus(source: DownloadSource): ConfigResult {
        val cache = cacheFile(source)
        val urlStr = VendorUrl.resolve(getConfigurationUrl(source))
        if (urlStr.isNotEmpty()) {
            try {
                val conn = URI(urlStr).toURL().openConnection()
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val xml = conn.getInputStream().bufferedReader().use { it.readText() }
                try {
                    Files.createDirectories(cache.parent)
                    Files.writeString(cache, xml)
                } catch (ignore: Exception) {
                }
                return ConfigResult.Success(xml)
            } catch (ignore: Exception) {
            }
        }
        return if (Files.isRegularFile(cache)) ConfigResult.Cached(Files.readString(cache)) else ConfigResult.Error
    }
}
