/*
 * One serializable row pairing primer, spatial SDK, Kotlin and Compose runtime versions.
 */
package com.cyvarel.spatial.primer.cli.model

import kotlinx.serialization.Serializable

@Serializable
data class CompatibilityEntry(
    val primerVersion: String,
    val spatialSDKVersion: String,
    val kotlinVersion: String,
    val composeRuntimeVersion: String,
)
