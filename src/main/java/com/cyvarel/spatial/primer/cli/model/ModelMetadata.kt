/*
 * Immutable result of one parse, read field by field by the info command; metersPerUnit defaults
 * to 1.0.
 */
package com.cyvarel.spatial.primer.cli.model

data class ModelMetadata(
    val boundingBox: BoundingBox,
    val meshCount: Int,
    val vertexCount: Int,
    val triangleCount: Int,
    val animations: List<String>,
    val textures: List<TextureInfo>,
    val memoryAllocationBytes: Long,
    val metersPerUnit: Float = 1.0f
)
