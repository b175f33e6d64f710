package com.cyvarel.spatial.primer.cli.output

import kotlinx.serialization.Serializable

/**
 * Evidence for a detected version.
 *
 * @param value    The version string.
 * @param file     Path of the file the evidence was found in.
 * @param line     Line number of the evidence in that file.
 * @param source   Snippet taken from the file.
 */
@Serializable
data class VersionEvidence(
    val value: String,
    val file: String,
    val line: Int,
    val source: String,
)
