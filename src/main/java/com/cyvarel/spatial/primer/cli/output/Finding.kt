package com.cyvarel.spatial.primer.cli.output

import kotlinx.serialization.Serializable

/** A single check result row. */
@Serializable
data class Finding(
    val severity: Severity,
    val message: String,
    val suggestion: String? = null,
)
