/*
 * Serializable result holding a success flag, a nullable old path and a new path.
 */
package com.cyvarel.spatial.primer.cli.doctor

import kotlinx.serialization.Serializable

@Serializable
data class SetHomeResult(
    val success: Boolean,
    val oldPath: String?,
    val newPath: String
)
