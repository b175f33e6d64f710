package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.Serializable

/**
 * 区域特定配置
 */
@Serializable
data class RegionSpecificConfig(
    val auth: AuthConfig = AuthConfig(),
    val api: ApiConfig = ApiConfig(),
)
