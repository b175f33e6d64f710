/*
 * Builds small model files on the fly and checks the text `model info` prints for them through
 * CliRunner. glb writes a binary glTF that holds only a JSON chunk, usdz writes an uncompressed
 * zip holding a text USD layer and optional extra entries, and info runs the command with a PATH
 * whose stubs directory comes first, so the usdcat found there is used. The expected figures
 * follow from the sample geometry: bounds give center and size, and index or face counts give
 * triangles. The last tests cover a layer usdcat rejects, an unsupported extension, a malformed
 * GLB and a missing usdcat.
 */
package com.cyvarel.spatial.primer.cli

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** `model info` for .glb (CustomModelParser) and .usdz (UsdcatModelParser with the usdcat stand-in). */
class ModelInfoTest {
    private val work = createTempDirectory("model")
    /**
     * Uses the Unix path separator; the stubs directory is searched before the inherited PATH.
     */
    private val withUsdcat = mapOf("PATH" to "${CliRunner.projectRoot.resolve("stubs")}:${System.getenv("PATH")}")

    private fun info(file: Path, env: Map<String, String> = withUsdcat) =
        CliRunner.run("--no-banner", "model", "info", file.toString(), env = env)

    private fun glb(json: String): Path {
        // Pads with spaces to a multiple of four bytes: a 10-character JSON becomes 12 bytes,
        // since (10 + 3) / 4 * 4 = 12. This holds only while the JSON is ASCII, so that its
        // character count equals its byte count.
        val chunk = json.padEnd((json.length + 3) / 4 * 4).toByteArray()
        val b = ByteBuffer.allocate(20 + chunk.size).order(ByteOrder.LITTLE_ENDIAN)
        // A 12-byte file header (fixed first word, version 2, total length), then an 8-byte chunk
        // header (chunk length, chunk type), then the chunk; the headers add 20 bytes in all.
        b.putInt(0x46546C67).putInt(2).putInt(20 + chunk.size).putInt(chunk.size).putInt(0x4E4F534A).put(chunk)
        return work.resolve("box.glb").also { Files.write(it, b.array()) }
    }

    private fun usdz(entries: Map<String, ByteArray>): Path = work.resolve("box.usdz").also { path ->
        ZipOutputStream(Files.newOutputStream(path)).use { zip ->
            for ((name, data) in entries) {
                zip.putNextEntry(ZipEntry(name).apply {
                    // STORED entries need their size and CRC set before writing, or
                    // ZipOutputStream throws a ZipException.
                    method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().apply { update(data) }.value
                })
                zip.write(data)
                zip.closeEntry()
            }
        }
    }

    /**
     * With metersPerUnit 0.01, the 100-unit box measures 1 metre per side. The mesh has 8 points
     * and 6 quads, and the layer holds one SkelAnimation named Wave.
     */
    private val usda = """
        |#usda 1.0
        |(
        |    metersPerUnit = 0.01
        |)
        |
        |def Xform "Root"
        |{
        |    def Mesh "Box"
        |    {
        |        float3[] extent = [(-50, 0, -50), (50, 100, 50)]
        |        int[] faceVertexCounts = [4, 4, 4, 4, 4, 4]
        |        point3f[] points = [(-50, 0, -50), (50, 0, -50), (-50, 100, -50), (50, 100, -50),
        |            (-50, 0, 50), (50, 0, 50), (-50, 100, 50), (50, 100, 50)]
        |    }
        |    def SkelAnimation "Wave"
        |    {
        |    }
        |}
        |""".trimMargin()

    @Test
    fun `glb info comes from the JSON chunk`() {
        val out = info(glb("""{"asset":{"version":"2.0"},
            "accessors":[{"count":36},{"count":24,"min":[-1,0,-2],"max":[1,2,2]}],
            "meshes":[{"primitives":[{"indices":0,"attributes":{"POSITION":1}}]}],
            "textures":[{"source":0}],"animations":[{"name":"Spin"}]}""")).out
        // Accessor 1's bounds give center ((-1+1)/2, (0+2)/2, (-2+2)/2) = (0, 1, 0) and size 2 x 2
        // x 4. Its count of 24 is the vertex count, and 36 indices / 3 = 12 triangles.
        for (line in listOf("Center: (0.0, 1.0, 0.0)", "Min: (-1.0, 0.0, -2.0)", "Size: 2.0 x 2.0 x 4.0", "Meshes: 1",
                "Vertices: 24", "Triangles: 12", "Textures: 1", "- embedded_tex_0", "Animations: Spin", "Est. Memory Allocation:")) {
            assertTrue(out.contains(line), "$line in:\n$out")
        }
    }

    @Test
    fun `usdz info comes from usdcat and the archive`() {
        val out = info(usdz(mapOf("box.usda" to usda.toByteArray(), "textures/wood.png" to ByteArray(2048)))).out
        // The extent gives center (0, 50, 0) and 100 units per axis, times 0.01 = 1.0 metre. Six
        // quads of two triangles each make 12, and the texture is listed by file name without its
        // folder.
        for (line in listOf("Center: (0.0, 50.0, 0.0)", "Size: 100.0 x 100.0 x 100.0", "Meters Per Unit: 0.01",
                "Physical Size (Meters): 1.0 x 1.0 x 1.0", "Meshes: 1", "Vertices: 8", "Triangles: 12",
                "Textures: 1", "- wood.png", "Animations: Wave")) {
            assertTrue(out.contains(line), "$line in:\n$out")
        }
    }

    @Test
    fun `a layer usdcat cannot read fails the command`() {
        // These bytes are not a layer the usdcat on PATH accepts, so its exit code 1 becomes a
        // command failure that names the entry.
        val result = info(usdz(mapOf("box.usdc" to "PXR-USDC".toByteArray())))
        assertEquals(1, result.exitCode, result.out)
        assertTrue(result.err.contains("Error parsing model file: usdcat could not read box.usdc (exit code 1)"), result.err)
    }

    @Test
    fun `errors the code checks`() {
        val obj = work.resolve("box.obj").also { Files.writeString(it, "v 0 0 0\n") }
        val unsupported = info(obj)
        assertEquals(1, unsupported.exitCode)
        assertTrue(unsupported.err.contains("Unsupported file format '.obj'"), unsupported.err)

        val fake = work.resolve("fake.glb").also { Files.writeString(it, "not a binary glTF") }
        assertTrue(info(fake).err.contains("Error parsing model file: Invalid GLB file: wrong magic number"))

        // PATH holds only the work directory, so no usdcat can be found.
        val noUsdcat = info(usdz(mapOf("box.usda" to usda.toByteArray())), env = mapOf("PATH" to work.toString()))
        assertTrue(noUsdcat.err.contains("The 'usdcat' command is not available"), noUsdcat.err)
    }
}
