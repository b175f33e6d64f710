package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 超时配置
 */
@Serializable
data class TimeoutConfig(
    val connect: Int = 15000,
    @SerialName("read")
    val read: Int = 60000,
    @SerialName("poll_interval")
    val pollInterval: Int = 3000,
)
