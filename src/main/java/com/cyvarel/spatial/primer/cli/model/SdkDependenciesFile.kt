/*
 * Maps SDK keys to their SdkConfig; an absent map decodes empty.
 */
package com.cyvarel.spatial.primer.cli.model

import kotlinx.serialization.Serializable

@Serializable
data class SdkDependenciesFile(
    val sdk: Map<String, SdkConfig> = emptyMap(),
)
