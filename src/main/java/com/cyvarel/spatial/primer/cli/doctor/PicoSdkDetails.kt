/*
 * Serializable record of an SDK path, two boolean flags and a version list that is empty unless
 * given.
 */
package com.cyvarel.spatial.primer.cli.doctor

import kotlinx.serialization.Serializable

@Serializable
data class PicoSdkDetails(
    val path: String,
    val isPicoHome: Boolean,
    val isAppBundle: Boolean,
    val versions: List<PicoSdkVersionDetails> = emptyList(),
)
