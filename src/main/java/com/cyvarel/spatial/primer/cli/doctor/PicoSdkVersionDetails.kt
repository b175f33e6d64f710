/*
 * Serializable SDK version record: a name plus component details, empty list by default.
 */
package com.cyvarel.spatial.primer.cli.doctor

import kotlinx.serialization.Serializable

@Serializable
data class PicoSdkVersionDetails(
    val name: String,
    val components: List<PicoSdkComponentDetails> = emptyList()
)
