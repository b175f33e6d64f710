/*
 * Declares a serializable wrapper holding compatibility entries, defaulting to an empty list.
 */
package com.cyvarel.spatial.primer.cli.model

import kotlinx.serialization.Serializable

@Serializable
data class CompatibilityFile(
    val compatibility: List<CompatibilityEntry> = emptyList(),
)
