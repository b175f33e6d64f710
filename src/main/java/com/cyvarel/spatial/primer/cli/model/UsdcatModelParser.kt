/*
 * Reads scene statistics from a USD file by running the external usdcat tool and scanning its text
 * output line by line. A .usdz archive is first unpacked into a temporary directory, and the first
 * USD entry found becomes the file handed to usdcat. The scan accumulates counts for meshes,
 * vertices and triangles, a union bounding box, animation names and metersPerUnit. Image files in
 * the unpacked archive are listed as textures. These results, plus a rough memory estimate, go
 * into a ModelMetadata, and the temporary directory is deleted on every exit path.
 */
package com.cyvarel.spatial.primer.cli.model

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.math.min

/**
 * An implementation of [ModelParser] for parsing USD formats (`.usd`, `.usda`, `.usdc`, `.usdz`).
 * It relies on the `usdcat` command-line tool to convert these formats
 * into a human-readable text representation, which can then be parsed easily.
 */
class UsdcatModelParser : ModelParser {

    /**
     * Parses information from a `.usd`, `.usda`, `.usdc`, or `.usdz` file.
     * For `.usdz` files, it extracts the archive first and parses the first embedded USD file.
     * It extracts bounding box, vertex/triangle counts and animations from the `usdcat` text output,
     * and texture metadata from the extracted archive contents.
     */
    override fun parseInfo(file: File): ModelMetadata {
        // Starts as the input file and is replaced by the first extracted USD entry when the input
        // is a .usdz archive.
        var fileToParse = file
        var tempDir: File? = null

        if (file.extension.lowercase() == "usdz") {
            try {
                tempDir = Files.createTempDirectory("usdz_extract").toFile()
                // Entries must stay inside the extraction directory
                val extractRoot = tempDir.canonicalPath + File.separator
                ZipFile(file).use { zip ->
                    var mainUsdFile: File? = null
                    for (entry in zip.entries()) {
                        if (!entry.isDirectory) {
                            val outFile = File(tempDir, entry.name)
                            // Resolving the canonical path collapses any ".." segments in the
                            // entry name; entries that would land outside the extraction root are
                            // skipped rather than written.
                            if (!outFile.canonicalPath.startsWith(extractRoot)) continue
                            outFile.parentFile.mkdirs()
                            zip.getInputStream(entry).use { input ->
                                Files.copy(input, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                            }
                            // Only the first matching entry in archive order is kept; any later
                            // USD entries are still extracted but are not parsed.
                            if (mainUsdFile == null && (entry.name.endsWith(".usdc") || entry.name.endsWith(".usda") || entry.name.endsWith(".usd"))) {
                                mainUsdFile = outFile
                            }
                        }
                    }
                    // With no USD entry in the archive, usdcat is run on the .usdz file itself.
                    fileToParse = mainUsdFile ?: fileToParse
                }
            } catch (e: Exception) {
                // This cleanup is needed because the outer finally only guards the later try
                // block.
                tempDir?.deleteRecursively()
                throw RuntimeException("Failed to extract USDZ file: ${e.message}", e)
            }
        }

        try {
            // Check if usdcat is available
            val checkProcess = try {
                ProcessBuilder("usdcat", "--version").start()
            } catch (e: Exception) {
                // A failure to launch and a non-zero exit from the version probe both raise this
                // same message.
                throw RuntimeException("The 'usdcat' command is not available on your system. It is required to parse USDZ files. (On macOS, it's included with Xcode command line tools). Alternatively, you can convert the file to .glb format.")
            }
            if (checkProcess.waitFor() != 0) {
                throw RuntimeException("The 'usdcat' command is not available on your system. It is required to parse USDZ files. (On macOS, it's included with Xcode command line tools). Alternatively, you can convert the file to .glb format.")
            }

            // usdcat's warnings and errors go to our stderr, so a full error pipe cannot block it
            val process = ProcessBuilder("usdcat", fileToParse.absolutePath).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            
            // Maxima start at -Float.MAX_VALUE, not Float.MIN_VALUE, which is the smallest
            // positive float; this lets the first extent replace both bounds.
            var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE
            var triangleCount = 0
            var meshCount = 0
            var vertexCount = 0 // Estimated from the tuples in points arrays
            var memoryAllocationBytes = 0L
            // Stays at 1.0 when no metersPerUnit line appears; if several appear, the last one
            // wins.
            var metersPerUnit = 1.0f
            
            // Using a set means an animation defined under the same name twice is reported once.
            val animations = mutableSetOf<String>()
            val textures = mutableListOf<TextureInfo>()

            // Parsing patterns
            val extentRegex = Regex("extent\\s*=\\s*\\[\\(([^,]+),\\s*([^,]+),\\s*([^)]+)\\),\\s*\\(([^,]+),\\s*([^,]+),\\s*([^)]+)\\)\\]")
            // Group 2 captures the quoted prim name, which is what gets recorded.
            val animRegex = Regex("def\\s+(SkelAnimation|Animation|SkeletonAnimation)\\s+\"([^\"]+)\"")
            val meshRegex = Regex("def\\s+Mesh\\s+")
            val mpuRegex = Regex("metersPerUnit\\s*=\\s*([0-9.]+)")

            // For parsing faceVertexCounts and points
            var inFaceVertexCounts = false
            var inPoints = false
            var faceVertexCountsBuffer = StringBuilder()

            // Reading stdout to the end before waitFor keeps the pipe drained, so usdcat cannot
            // block on a full output buffer.
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    val trimmed = line.trim()
                    
                    // 1. Count Meshes
                    if (trimmed.contains(meshRegex)) {
                        meshCount++
                    }

                    // 2. Extract Extent (Bounding Box)
                    val extentMatch = extentRegex.find(trimmed)
                    if (extentMatch != null) {
                        try {
                            // A malformed number makes toFloat throw, and that extent line is then
                            // ignored.
                            val v0x = extentMatch.groupValues[1].toFloat(); val v0y = extentMatch.groupValues[2].toFloat(); val v0z = extentMatch.groupValues[3].toFloat()
                            val v1x = extentMatch.groupValues[4].toFloat(); val v1y = extentMatch.groupValues[5].toFloat(); val v1z = extentMatch.groupValues[6].toFloat()
                            
                            // Taking the min and max of both corners tolerates reversed extents,
                            // and across lines the box grows to the union of every extent seen.
                            minX = min(minX, min(v0x, v1x)); minY = min(minY, min(v0y, v1y)); minZ = min(minZ, min(v0z, v1z))
                            maxX = max(maxX, max(v0x, v1x)); maxY = max(maxY, max(v0y, v1y)); maxZ = max(maxZ, max(v0z, v1z))
                        } catch (ignore: Exception) {}
                    }

                    // 3. Extract Animations
                    val animMatch = animRegex.find(trimmed)
                    if (animMatch != null) {
                        animations.add(animMatch.groupValues[2])
                    }

                    // 4. Extract metersPerUnit
                    val mpuMatch = mpuRegex.find(trimmed)
                    if (mpuMatch != null) {
                        try {
                            metersPerUnit = mpuMatch.groupValues[1].toFloat()
                        } catch (ignore: Exception) {}
                    }

                    // 5. Parse faceVertexCounts for Triangles
                    // Arrays may be on a single line or span several lines.
                    // E.g., int[] faceVertexCounts = [3, 3, 4]
                    if (trimmed.startsWith("int[] faceVertexCounts = [") || trimmed.startsWith("int[] faceVertexCounts=[")) {
                        inFaceVertexCounts = true
                        // Clearing the buffer keeps text left from an earlier, unterminated array
                        // out of this one.
                        faceVertexCountsBuffer.clear()
                        // The "=[" form is checked first; the remainder after the bracket may
                        // already hold the closing "]".
                        val next = if (line.contains("=[")) line.substringAfter("=[") else line.substringAfter("= [")
                        // Single-line case, for example "3, 3, 4]" gives "3, 3, 4", which is 1 + 1
                        // + 2 = 4 triangles.
                        if (next.contains("]")) {
                            inFaceVertexCounts = false
                            val numsString = next.substringBefore("]")
                            triangleCount += processCounts(numsString)
                        } else {
                            faceVertexCountsBuffer.append(" ").append(next)
                        }
                    } else if (inFaceVertexCounts) {
                        // Text before the closing bracket is added to the buffer, and the whole
                        // array is converted in one call.
                        if (line.contains("]")) {
                            inFaceVertexCounts = false
                            val numsString = line.substringBefore("]")
                            faceVertexCountsBuffer.append(" ").append(numsString)
                            triangleCount += processCounts(faceVertexCountsBuffer.toString())
                        } else {
                            faceVertexCountsBuffer.append(" ").append(line)
                        }
                    }

                    // 6. Count Vertices (to estimate memory)
                    if (trimmed.startsWith("point3f[] points = [") || trimmed.startsWith("point3f[] points=[")) {
                        inPoints = true
                        val next = if (trimmed.contains("=[")) trimmed.substringAfter("=[") else trimmed.substringAfter("= [")
                        // Each "(" opens one point tuple, so "[(0,0,0), (1,0,0)" adds 2 even
                        // before the array closes.
                        vertexCount += next.count { it == '(' } // Count tuples
                        if (next.contains("]")) inPoints = false
                    } else if (inPoints) {
                        vertexCount += trimmed.count { it == '(' }
                        if (trimmed.contains("]")) inPoints = false
                    }
                }
            }
            // A non-zero exit is reported even when some output was parsed, so partial results are
            // never returned.
            val exitCode = process.waitFor()
            if (exitCode != 0) throw RuntimeException("usdcat could not read ${fileToParse.name} (exit code $exitCode)")

            // If USDZ, find textures in temp directory
            if (file.extension.lowercase() == "usdz" && tempDir != null) {
                // Texture sizes are on-disk file sizes, and width and height are left at 0 because
                // the images are not decoded.
                tempDir.walkTopDown().forEach { f ->
                    if (f.isFile) {
                        val ext = f.extension.lowercase()
                        if (ext in listOf("png", "jpg", "jpeg", "hdr", "ktx", "exr", "webp", "tga", "tif", "tiff")) {
                            val size = f.length()
                            memoryAllocationBytes += size
                            textures.add(TextureInfo(f.name, 0, 0, size))
                        }
                    }
                }
            }

            // Rough estimation in RAM
            memoryAllocationBytes += (vertexCount * 32L) + (triangleCount * 12L)

            // If no extent line was found, minX still holds its sentinel value, and the whole box
            // is reported as zeros.
            if (minX == Float.MAX_VALUE) { minX = 0f; minY = 0f; minZ = 0f; maxX = 0f; maxY = 0f; maxZ = 0f }

            return ModelMetadata(
                boundingBox = BoundingBox(minX, minY, minZ, maxX, maxY, maxZ),
                meshCount = meshCount,
                vertexCount = vertexCount,
                triangleCount = triangleCount,
                animations = animations.toList(),
                textures = textures,
                memoryAllocationBytes = memoryAllocationBytes,
                metersPerUnit = metersPerUnit
            )

        } catch (e: Exception) {
            // RuntimeExceptions, including the usdcat-availability and exit-code errors, pass
            // through unchanged; other exceptions are wrapped.
            if (e is RuntimeException) throw e
            throw RuntimeException("Failed to parse USD file using usdcat: ${e.message}", e)
        } finally {
            // Runs after success as well as failure, so extracted files never outlive the call;
            // with no archive, tempDir is null and nothing happens.
            tempDir?.deleteRecursively()
        }
    }

    /**
     * Converts a faceVertexCounts list into a triangle count by fan triangulation: a polygon with
     * n vertices yields n - 2 triangles.
     */
    private fun processCounts(numsString: String): Int {
        var triangles = 0
        // Every non-digit becomes a space before splitting, so commas, brackets and newlines from
        // multi-line buffers all act as separators.
        val nums = numsString.replace(Regex("[^0-9]"), " ").split(Regex("\\s+"))
        for (numStr in nums) {
            if (numStr.isBlank()) continue
            val num = numStr.toIntOrNull()
            // Counts below 3 cannot form a polygon and add nothing; unparsable tokens are skipped
            // the same way.
            if (num != null && num >= 3) {
                triangles += num - 2 // Convert polygon vertex count to triangles
            }
        }
        return triangles
    }
}
