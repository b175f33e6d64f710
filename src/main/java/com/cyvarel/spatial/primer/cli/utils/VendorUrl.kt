package com.cyvarel.spatial.primer.cli.utils

/**
 * The one setting for vendor addresses: when `PRIMER_CLI_BASE_URL` is set (e.g.
 * `http://127.0.0.1:18080`), it replaces the `https://<host>` part of a vendor URL.
 */
object VendorUrl {
    fun resolve(url: String): String {
        val baseUrl = System.getenv("PRIMER_CLI_BASE_URL")
        if (baseUrl.isNullOrBlank()) return url
        return url.replaceFirst(Regex("^https://[^/]+"), baseUrl.trimEnd('/'))
    }
}
