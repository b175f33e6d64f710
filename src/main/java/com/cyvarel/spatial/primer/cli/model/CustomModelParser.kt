/*
 * Summarizes a binary glTF (.glb) model as ModelMetadata, using only the file header and the JSON
 * chunk. parseInfo picks a parser from the file extension and sends .glb files to parseGlb.
 * parseGlb checks the 12-byte header and the first chunk header, decodes that chunk as UTF-8, and
 * passes it to parseGltfJson along with the file's byte length. parseGltfJson walks meshes and
 * their primitives, looking up accessors by index to total the counts and bounds. The binary data
 * after the JSON is never read, so texture sizes and the memory figure come from the file size. No
 * state is kept between calls.
 */
package com.cyvarel.spatial.primer.cli.model

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.float
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Has no fields, so one instance can parse any number of files.
 */
class CustomModelParser : ModelParser {
    override fun parseInfo(file: File): ModelMetadata {
        // Lowercasing lets "MODEL.GLB" match as well; any other extension, including an empty one,
        // throws.
        val extension = file.extension.lowercase()
        return when (extension) {
            "glb" -> parseGlb(file)
            else -> throw IllegalArgumentException("CustomModelParser does not support $extension yet")
        }
    }

    private fun parseGlb(file: File): ModelMetadata {
        // use closes the stream on every path, including the validation throws below.
        FileInputStream(file).use { fis ->
            val header = ByteArray(12)
            // The header is three little-endian ints: magic, version and total length.
            if (fis.read(header) != 12) {
                throw RuntimeException("Invalid GLB file: too short")
            }
            val buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val magic = buffer.int
            // The magic value must match exactly; anything else is rejected before any further
            // read.
            if (magic != 0x46546C67) {
                throw RuntimeException("Invalid GLB file: wrong magic number")
            }
            val version = buffer.int
            // Only version 2 is accepted.
            if (version != 2) {
                throw RuntimeException("Invalid GLB file: unsupported version $version")
            }
            // Skip the total length field
            buffer.int

            // Read first chunk
            val chunkHeader = ByteArray(8)
            if (fis.read(chunkHeader) != 8) {
                throw RuntimeException("Invalid GLB file: missing chunk header")
            }
            val chunkBuffer = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN)
            // The chunk header holds a length and a type, and the length sets the size of the JSON
            // buffer below.
            val chunkLength = chunkBuffer.int
            val chunkType = chunkBuffer.int

            // The code accepts only this type value for the first chunk and treats it as the JSON
            // chunk.
            if (chunkType != 0x4E4F534A) {
                throw RuntimeException("Invalid GLB file: first chunk is not JSON")
            }

            val jsonData = ByteArray(chunkLength)
            if (fis.read(jsonData) != chunkLength) {
                throw RuntimeException("Invalid GLB file: failed to read JSON chunk")
            }
            val jsonString = String(jsonData, Charsets.UTF_8)

            // The whole file length is passed down rather than the chunk length.
            return parseGltfJson(jsonString, file.length())
        }
    }

    private fun parseGltfJson(json: String, fileSize: Long): ModelMetadata {
        val parsed = Json { ignoreUnknownKeys = true }.parseToJsonElement(json).jsonObject
        
        val accessors = parsed["accessors"]?.jsonArray
        val meshes = parsed["meshes"]?.jsonArray
        val meshCount = meshes?.size ?: 0
        val textures = parsed["textures"]?.jsonArray
        val animationsArr = parsed["animations"]?.jsonArray

        val animations = mutableListOf<String>()
        animationsArr?.forEach { anim ->
            val name = anim.jsonObject["name"]?.jsonPrimitive?.content ?: "unnamed_animation"
            animations.add(name)
        }

        // These start as opposite extremes, so the first real min or max value always replaces
        // them.
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE
        var totalVertices = 0
        var totalTriangles = 0

        if (accessors != null) {
            meshes?.forEach { meshJson ->
                val primitives = meshJson.jsonObject["primitives"]?.jsonArray
                primitives?.forEach { primJson ->
                    val prim = primJson.jsonObject
                    
                    // Indices & Triangles
                    val indicesIdx = prim["indices"]?.jsonPrimitive?.intOrNull
                    // An index that is not an integer or is out of range is skipped silently.
                    if (indicesIdx != null && indicesIdx >= 0 && indicesIdx < accessors.size) {
                        val accessor = accessors[indicesIdx].jsonObject
                        val count = accessor["count"]?.jsonPrimitive?.intOrNull ?: 0
                        // Integer division: 36 indices give 12 triangles, and 37 also give 12.
                        totalTriangles += count / 3
                    }

                    // Position & Vertices
                    val attributes = prim["attributes"]?.jsonObject
                    // Primitives that share a POSITION accessor each add its count, so those
                    // vertices are counted again.
                    val posIdx = attributes?.get("POSITION")?.jsonPrimitive?.intOrNull
                    if (posIdx != null && posIdx >= 0 && posIdx < accessors.size) {
                        val accessor = accessors[posIdx].jsonObject
                        val count = accessor["count"]?.jsonPrimitive?.intOrNull ?: 0
                        totalVertices += count
                        // Non-indexed primitives: every three positions form a triangle
                        if (indicesIdx == null) totalTriangles += count / 3

                        val minArr = accessor["min"]?.jsonArray
                        val maxArr = accessor["max"]?.jsonArray
                        
                        // Arrays with fewer than three entries are ignored, and non-numeric
                        // entries make float throw.
                        if (minArr != null && minArr.size >= 3) {
                            minX = min(minX, minArr[0].jsonPrimitive.float)
                            minY = min(minY, minArr[1].jsonPrimitive.float)
                            minZ = min(minZ, minArr[2].jsonPrimitive.float)
                        }
                        if (maxArr != null && maxArr.size >= 3) {
                            maxX = max(maxX, maxArr[0].jsonPrimitive.float)
                            maxY = max(maxY, maxArr[1].jsonPrimitive.float)
                            maxZ = max(maxZ, maxArr[2].jsonPrimitive.float)
                        }
                    }
                }
            }
        }

        // Only minX is tested, so if no min array was found, the whole box becomes zero, even if
        // max values were seen.
        if (minX == Float.MAX_VALUE) {
            minX = 0f; minY = 0f; minZ = 0f
            maxX = 0f; maxY = 0f; maxZ = 0f
        }

        val texturesList = mutableListOf<TextureInfo>()
        val texCount = textures?.size ?: 0
        // One entry is made per texture, with unknown dimensions; a 1,000,000-byte file with 3
        // textures gives each one 200,000 bytes.
        for (i in 0 until texCount) {
            texturesList.add(
                TextureInfo(
                    name = "embedded_tex_$i",
                    width = 0,
                    height = 0,
                    sizeInBytes = fileSize / (texCount + 2) // rough size estimate
                )
            )
        }

        // The memory figure is the file size, not a computed buffer total.
        return ModelMetadata(
            boundingBox = BoundingBox(minX, minY, minZ, maxX, maxY, maxZ),
            meshCount = meshCount,
            vertexCount = totalVertices,
            triangleCount = totalTriangles,
            animations = animations,
            textures = texturesList,
            memoryAllocationBytes = fileSize
        )
    }
}
