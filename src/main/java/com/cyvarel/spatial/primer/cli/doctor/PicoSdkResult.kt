/*
 * Serializable result with a found flag, a scannedDirectory that defaults to null and an sdks list
 * that defaults to empty.
 */
package com.cyvarel.spatial.primer.cli.doctor

import kotlinx.serialization.Serializable

@Serializable
data class PicoSdkResult(
    val found: Boolean,
    val scannedDirectory: String? = null,
    val sdks: List<PicoSdkDetails> = emptyList(),
)
