package com.cyvarel.spatial.primer.cli

/**
 * Extraction result containing the extracted content and metadata.
 */
public data class ExtractionResult(
    val content: String,
    val imports: List<String>,
    val startIndex: Int,
    val endIndex: Int
)
