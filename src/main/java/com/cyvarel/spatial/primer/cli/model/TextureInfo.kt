package com.cyvarel.spatial.primer.cli.model

/**
 * Information about a texture found in or referenced by the model.
 *
 * @param name Name or file path of the texture.
 * @param width Width of the texture in pixels. May be 0 if unknown.
 * @param height Height of the texture in pixels. May be 0 if unknown.
 * @param sizeInBytes Size of the texture data in bytes. May be 0 if unknown.
 */
data class TextureInfo(
    val name: String,
    val width: Int,
    val height: Int,
    val sizeInBytes: Long
)
