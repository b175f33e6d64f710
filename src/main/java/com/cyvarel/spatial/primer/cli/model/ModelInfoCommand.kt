/*
 * Prints a text report of a 3D model file's bounds, geometry counts, textures, animations and
 * estimated memory. The run method first stops in JSON mode, then checks the extension, picks a
 * parser by extension, reads one ModelMetadata from it and echoes each section in a fixed order.
 * An unsupported extension throws IllegalArgumentException, while any parse failure exits with
 * status 1.
 */
package com.cyvarel.spatial.primer.cli.model

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.file
import com.cyvarel.spatial.primer.cli.context.GlobalContext
import com.cyvarel.spatial.primer.cli.output.JsonOutput
import com.cyvarel.spatial.primer.cli.output.echoSafe
import com.cyvarel.spatial.primer.cli.output.unsupportedJsonOutput
import java.io.File

class ModelInfoCommand : CliktCommand(
    name = "info",
    help = "Extract and display metadata from 3D model files (usdz/glb/fbx)"
) {
    /**
     * Clikt rejects a missing path or a directory before run is called.
     */
    private val filePath: File by argument(
        name = "file_path",
        help = "Path to the 3D model file"
    ).file(mustExist = true, canBeDir = false)

    override fun run() {
        // The class does not implement JsonOutput, so in JSON mode it always prints the
        // unsupported notice and stops.
        if (GlobalContext.isJsonMode && this !is JsonOutput) {
            echo(unsupportedJsonOutput())
            return
        }

        // Lowercased so "Model.GLB" matches "glb"; a name without a dot yields an empty extension,
        // which the check below rejects.
        val ext = filePath.extension.lowercase()
        if (ext !in listOf("glb", "fbx", "usdz", "gltf")) {
            val msg = "Unsupported file format '.$ext'. Supported formats are .glb, .fbx, .usdz"
            echoSafe("Error: $msg", err = true)
            throw IllegalArgumentException(msg)
        }

        echoSafe("Analyzing model: ${filePath.name}...")

        try {
            // After the check above, only "usdz" from this list can reach here, so glb, gltf and
            // fbx go to CustomModelParser.
            val parser: ModelParser = if (ext in listOf("usdz", "usd", "usda", "usdc")) {
                UsdcatModelParser()
            } else {
                CustomModelParser()
            }

            val metadata = parser.parseInfo(filePath)

            echoSafe("")
            echoSafe("--- Model Information ---")
            echoSafe("Bounding Box:")
            echoSafe("  Center: (${metadata.boundingBox.center.x}, ${metadata.boundingBox.center.y}, ${metadata.boundingBox.center.z})")
            echoSafe("  Min: (${metadata.boundingBox.minX}, ${metadata.boundingBox.minY}, ${metadata.boundingBox.minZ})")
            echoSafe("  Max: (${metadata.boundingBox.maxX}, ${metadata.boundingBox.maxY}, ${metadata.boundingBox.maxZ})")
            echoSafe("  Size: ${metadata.boundingBox.width} x ${metadata.boundingBox.height} x ${metadata.boundingBox.depth}")

            // The physical size appears only when the scale differs from the 1.0 default; a width
            // of 200 at 0.01 prints 2.0 metres.
            if (metadata.metersPerUnit != 1.0f) {
                echoSafe("Meters Per Unit: ${metadata.metersPerUnit}")
                val mw = metadata.boundingBox.width * metadata.metersPerUnit
                val mh = metadata.boundingBox.height * metadata.metersPerUnit
                val md = metadata.boundingBox.depth * metadata.metersPerUnit
                echoSafe("Physical Size (Meters): $mw x $mh x $md")
            }
            echoSafe("Geometry:")
            echoSafe("  Meshes: ${metadata.meshCount}")
            echoSafe("  Vertices: ${metadata.vertexCount}")
            echoSafe("  Triangles: ${metadata.triangleCount}")
            echoSafe("Textures: ${if (metadata.textures.isEmpty()) "None" else metadata.textures.size.toString()}")
            for (tex in metadata.textures) {
                // Converts bytes to MiB with two decimals, so 3,145,728 bytes prints 3.00.
                val sizeMB = "%.2f".format(tex.sizeInBytes / (1024.0 * 1024.0))
                // Dimensions are left out unless both sides are positive.
                val dimensions = if (tex.width > 0 && tex.height > 0) " (${tex.width}x${tex.height})" else ""
                echoSafe("  - ${tex.name}$dimensions: $sizeMB MB")
            }
            echoSafe("Animations: ${if (metadata.animations.isEmpty()) "None" else metadata.animations.joinToString(", ")}")
            val totalMemMB = "%.2f".format(metadata.memoryAllocationBytes / (1024.0 * 1024.0))
            echoSafe("Est. Memory Allocation: $totalMemMB MB")
            echoSafe("-------------------------")
        } catch (e: Exception) {
            echoSafe("Error parsing model file: ${e.message}", err = true)
            throw ProgramResult(1)
        }
    }
}
