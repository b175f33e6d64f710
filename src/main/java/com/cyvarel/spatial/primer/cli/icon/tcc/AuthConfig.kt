package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 认证配置
 */
@Serializable
data class AuthConfig(
    @SerialName("app_id") val appId: Long = 0,
    @SerialName("salt") val salt: String = "",
)
