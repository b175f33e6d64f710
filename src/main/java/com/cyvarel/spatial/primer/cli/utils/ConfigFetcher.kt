package com.cyvarel.spatial.primer.cli.utils

object ConfigFetcher {
    sealed class ConfigResult {
        data class Success(val xml: String) : ConfigResult()
        data class Cached(val xml: String) : ConfigResult()
        object Error : ConfigResult()
    }

    fun fetchConfigWithStatus(source: DownloadSource): ConfigResult = TODO("see the tools issue")
}
