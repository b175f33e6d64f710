/*
 * Holds one SDK's dependency, exclusion and spatial tool settings.
 */
package com.cyvarel.spatial.primer.cli.model

import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty lists or null.
 */
@Serializable
data class SdkConfig(
    val dependencies: List<String> = emptyList(),
    val excludes: List<String> = emptyList(),
    val spatialToolsPluginVersion: String? = null,
    val spatialToolsVersion: String? = null,
    val spatialBlockTag: String? = null,
)
