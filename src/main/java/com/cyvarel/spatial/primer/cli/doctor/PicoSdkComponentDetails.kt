/*
 * Serializable record of an SDK component's name, path and optional version.
 */
package com.cyvarel.spatial.primer.cli.doctor

import kotlinx.serialization.Serializable

@Serializable
data class PicoSdkComponentDetails(
    val name: String,
    val path: String,
    val version: String? = null,
)
