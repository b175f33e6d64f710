/*
 * Serializable record pairing a group with a module, both required non-null strings.
 */
package com.cyvarel.spatial.primer.cli.model

import kotlinx.serialization.Serializable

@Serializable
data class ExcludeRule(
    val group: String,
    val module: String
)
