package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API 端点配置
 */
@Serializable
data class ApiConfig(
    @SerialName("gen_url") val genUrl: String = "",
    @SerialName("info_url") val infoUrl: String = "",
    @SerialName("tt_env") val ttEnv: String = "",
)
