/*
 * Tests `icon create` in its local, adaptive and ai methods on a minimal project with one app
 * module. Helpers build the project, square PNGs and a centred disc mask, then read the results
 * back as files under app/src/main/res and as the rewritten AndroidManifest.xml. Local and ai
 * write layer PNGs, a distance-field PNG per layer, a merged launcher icon and two arrays in
 * values/drawables_3d.xml. Adaptive only points the arrays at the module's existing adaptive icon.
 * The last test checks that bad input is refused before anything is written under res/values.
 */
package com.cyvarel.spatial.primer.cli

import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.hypot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IconCreateTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * The ARGB literals exceed Int.MAX_VALUE and are typed Long, so toInt keeps the bit pattern;
     * both colours are fully opaque.
     */
    private val blue = 0xFF2050C0.toInt()
    private val gold = 0xFFF0C020.toInt()

    /** A project with a settings file and an app module whose manifest names android:icon. */
    private fun project(): File {
        val root = tmp.resolve("proj").toFile()
        File(root, "app/src/main").mkdirs()
        File(root, "settings.gradle.kts").writeText("include(\":app\")\n")
        File(root, "app/src/main/AndroidManifest.xml").writeText(
            """
            <manifest xmlns:android="http://schemas.android.com/apk/res/android">
                <application android:icon="@mipmap/ic_launcher" android:label="Demo">
                </application>
            </manifest>
            """.trimIndent()
        )
        return root
    }

    /** A square PNG; [pixel] gives the ARGB colour of each pixel. */
    private fun png(name: String, size: Int = 64, pixel: (Int, Int) -> Int): File {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until size) for (x in 0 until size) img.setRGB(x, y, pixel(x, y))
        return tmp.resolve(name).toFile().also { ImageIO.write(img, "png", it) }
    }

    /** A disc of radius 5/16 of the image side in the middle of it. */
    private fun disc(x: Int, y: Int, size: Int = 64) = hypot(x - (size - 1) / 2.0, y - (size - 1) / 2.0) < size * 5 / 16.0

    private fun res(root: File, path: String) = File(root, "app/src/main/res/$path")

    /**
     * ushr 24 keeps only the alpha byte, 0 to 255.
     */
    private fun alpha(file: File, x: Int, y: Int) = ImageIO.read(file).getRGB(x, y) ushr 24

    private fun create(root: File, vararg args: String, env: Map<String, String> = emptyMap()) =
        CliRunner.run("icon", "create", "--dir", root.path, "--target-module", ":app", *args, env = env)

    private fun assertManifest(root: File, launcher: Boolean, sdf: Boolean) {
        val manifest = File(root, "app/src/main/AndroidManifest.xml").readText()
        // icon.3d.list is required in every case, while the sdf list and the launcher icon appear
        // only when the method writes them.
        assertTrue(manifest.contains("""<meta-data android:name="icon.3d.list" android:resource="@array/icon_3d_list" />"""), manifest)
        assertEquals(sdf, manifest.contains("""<meta-data android:name="icon.sdf.list" android:resource="@array/icon_sdf_list" />"""), manifest)
        val icon = if (launcher) "@mipmap/ic_spatial_launcher" else "@mipmap/ic_launcher"
        assertTrue(manifest.contains("""android:icon="$icon""""), manifest)
        assertEquals(launcher, manifest.contains("""android:roundIcon="@mipmap/ic_spatial_launcher""""), manifest)
    }

    private val layeredArrays = Regex(
        """<array name="icon_sdf_list">\s*<item>@drawable/icon_3d_sdf_1</item>\s*<item>@drawable/icon_3d_sdf_0</item>\s*</array>\s*""" +
            """<array name="icon_3d_list">\s*<item>@drawable/icon_3d_layer_1</item>\s*<item>@drawable/icon_3d_layer_0</item>\s*</array>"""
    )

    @Test
    fun `local method writes both layers, their distance fields, the merged launcher icon and the manifest`() {
        val root = project()
        val bg = png("bg.png") { _, _ -> blue }
        // 0 is fully transparent, so the foreground holds only the gold disc.
        val fg = png("fg.png", 1024) { x, y -> if (disc(x, y, 1024)) gold else 0 }
        val result = create(root, "--method", "local", "--image", bg.path, "--image", fg.path)
        assertEquals(0, result.exitCode, result.err)

        // --image order sets the layer index: the first image becomes layer_0, copied byte for
        // byte.
        assertTrue(res(root, "drawable/icon_3d_layer_0.png").readBytes().contentEquals(bg.readBytes()))
        assertTrue(res(root, "drawable/icon_3d_layer_1.png").readBytes().contentEquals(fg.readBytes()))
        val sdf = res(root, "drawable/icon_3d_sdf_1.png")
        // The field keeps the 1024 size of its layer.
        assertEquals(1024, ImageIO.read(sdf).width)
        assertEquals(255, alpha(sdf, 512, 512))
        // Inside the disc the field reads 255; far outside it reads 0.
        assertEquals(0, alpha(sdf, 5, 5))
        // Disc of radius 320 px, field spread 50 px: Euclidean distance along the diagonal.
        val expected = (0.5 - 0.5 * (hypot(244.5, 244.5) - 320) / 50) * 255
        // At (756, 756) each axis is 244.5 from the centre, so the distance is about 345.8, or
        // 25.8 px outside the edge. 0.5 - 0.5 * 25.8 / 50 gives about 0.242, or about 62 out of
        // 255, with 4 of slack for rounding.
        assertTrue(abs(alpha(sdf, 756, 756) - expected) <= 4, "diagonal value ${alpha(sdf, 756, 756)} for $expected")
        // A fully opaque background gives a field of 255, even at its corner.
        assertEquals(255, alpha(res(root, "drawable/icon_3d_sdf_0.png"), 0, 0))

        val launcher = ImageIO.read(res(root, "mipmap-anydpi/ic_spatial_launcher.png"))
        // The merged icon has the foreground disc in its middle over the blue background.
        assertEquals(gold, launcher.getRGB(32, 32))
        assertEquals(blue, launcher.getRGB(1, 1))
        assertTrue(layeredArrays.containsMatchIn(res(root, "values/drawables_3d.xml").readText()))
        assertManifest(root, launcher = true, sdf = true)
    }

    @Test
    fun `adaptive method writes the arrays and meta-data from the module's adaptive icon`() {
        val root = project()
        res(root, "mipmap-anydpi-v26").mkdirs()
        // The adaptive icon that the method reads its layers from.
        res(root, "mipmap-anydpi-v26/ic_launcher.xml").writeText(
            """
            <adaptive-icon xmlns:android="http://schemas.android.com/apk/res/android">
                <background android:drawable="@drawable/ic_launcher_background" />
                <foreground android:drawable="@mipmap/ic_launcher_foreground" />
            </adaptive-icon>
            """.trimIndent()
        )
        val result = create(root, "--method", "adaptive")
        assertEquals(0, result.exitCode, result.err)

        val xml = res(root, "values/drawables_3d.xml").readText()
        assertTrue(
            Regex("""<array name="icon_3d_list">\s*<item>@mipmap/ic_launcher_foreground</item>\s*<item>@drawable/ic_launcher_background</item>\s*</array>""")
                .containsMatchIn(xml), xml
        )
        // adaptive writes no distance fields, so there is no sdf list and no drawable folder.
        assertFalse(xml.contains("icon_sdf_list"), xml)
        assertFalse(res(root, "drawable").exists())
        assertManifest(root, launcher = false, sdf = false)
    }

    @Test
    fun `ai method splits the image on the split service and writes its layers and fields`() {
        val root = project()
        val image = png("icon.png") { x, y -> if (disc(x, y)) gold else blue }
        // --channel cn with the VendorServer environment sends the split request to that server.
        val result = create(root, "--method", "ai", "--channel", "cn", "--image", image.path, env = VendorServer.env)
        assertEquals(0, result.exitCode, result.err)
        assertTrue(result.out.contains("Successfully wrote resources"), result.out + result.err)

        val background = ImageIO.read(res(root, "drawable/icon_3d_layer_0.png"))
        // The background from the split is blue at the centre, where the disc was in the input.
        assertEquals(blue, background.getRGB(32, 32))
        val foreground = ImageIO.read(res(root, "drawable/icon_3d_layer_1.png"))
        assertEquals(gold, foreground.getRGB(32, 32))
        // The foreground is transparent away from the disc.
        assertEquals(0, foreground.getRGB(2, 2) ushr 24)
        val sdf = res(root, "drawable/icon_3d_sdf_1.png")
        assertEquals(255, alpha(sdf, 32, 32))
        assertEquals(0, alpha(sdf, 0, 0))

        // For ai, the launcher icon is the input image unchanged.
        assertTrue(res(root, "mipmap-anydpi/ic_spatial_launcher.png").readBytes().contentEquals(image.readBytes()))
        assertTrue(layeredArrays.containsMatchIn(res(root, "values/drawables_3d.xml").readText()))
        assertManifest(root, launcher = true, sdf = true)
    }

    @Test
    fun `missing settings file, local without --image and ai with two images are refused`() {
        val root = project()
        val image = png("a.png") { _, _ -> blue }

        File(root, "settings.gradle.kts").delete()
        val noSettings = create(root, "--method", "local", "--image", image.path)
        // Deleting the settings file fails the project-root check.
        assertTrue(noSettings.err.contains("does not appear to be a Gradle project root"), noSettings.err)

        // An empty Groovy settings file is enough to pass that check, so the next refusals come
        // from the image rules.
        File(root, "settings.gradle").writeText("")
        val noImage = create(root, "--method", "local")
        assertTrue(noImage.err.contains("At least one image layer is required for the 'local' method"), noImage.err)

        val twoImages = create(root, "--method", "ai", "--channel", "cn", "--image", image.path, "--image", image.path)
        assertTrue(twoImages.err.contains("The 'ai' method only supports a single '--image'"), twoImages.err)

        // None of the refusals wrote the values folder.
        assertFalse(res(root, "values").exists())
    }
}
