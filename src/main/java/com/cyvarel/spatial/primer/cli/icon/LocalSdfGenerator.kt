package com.cyvarel.spatial.primer.cli.icon

import com.cyvarel.spatial.primer.cli.utils.SdfGenerator
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferByte
import java.io.File
import javax.imageio.ImageIO

/**
 * Builds a signed distance field PNG from an image through SdfGenerator. It converts between
 * Java2D's ABGR byte layout and the RGBA layout passed to SdfGenerator.
 */
object LocalSdfGenerator {

    @Throws(Exception::class)
    fun generateSdf(
        sourceFile: File,
        outputFile: File,
        targetSize: Int = 1024
    ) {
        // ImageIO.read returns null when no reader handles the file, and that null becomes an
        // exception here.
        val originalImage = ImageIO.read(sourceFile) ?: throw Exception("Failed to read image file: ${sourceFile.absolutePath}")

        // 1. Resize image to square for SDF generation
        val squaredImage = toSquareBufferedImage(originalImage, targetSize)

        // 2. Extract byte array in [R, G, B, A, ...] order
        val srcRgba = extractRgbaBytes(squaredImage)
        // Four bytes per pixel, so the default 1024 gives 1024 * 1024 * 4 = 4,194,304 bytes.
        val dstRgba = ByteArray(targetSize * targetSize * 4)

        // 3. Generate SDF raw
        SdfGenerator.generateRaw(
            srcRgba,
            dstRgba,
            targetSize,
            targetSize,
            50f,
            50f,
            0.0f,
            SdfGenerator.RGBFillMode.Distance
        )

        // 4. Pack results into TYPE_4BYTE_ABGR output image raster
        // dstRgba is in [R, G, B, A] order
        // BufferedImage TYPE_4BYTE_ABGR expects [A, B, G, R] order
        val outputImage = BufferedImage(targetSize, targetSize, BufferedImage.TYPE_4BYTE_ABGR)
        // The cast holds because TYPE_4BYTE_ABGR is backed by a DataBufferByte. Writes to this
        // array change the image directly.
        val outPixels = (outputImage.raster.dataBuffer as DataBufferByte).data

        for (i in 0 until targetSize * targetSize) {
            val base = i * 4
            outPixels[base] = dstRgba[base + 3]     // A
            outPixels[base + 1] = dstRgba[base + 2] // B
            outPixels[base + 2] = dstRgba[base + 1] // G
            outPixels[base + 3] = dstRgba[base]     // R
        }

        // 5. Save results to disk
        ImageIO.write(outputImage, "png", outputFile)
    }

    /**
     * Stretches the source to a targetSize square without keeping the aspect ratio. At 1024, a
     * 200x100 source is scaled about 5x horizontally and 10x vertically.
     */
    private fun toSquareBufferedImage(src: BufferedImage, targetSize: Int): BufferedImage {
        val bimage = BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB)
        val bGr = bimage.createGraphics()
        bGr.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        bGr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        bGr.drawImage(src, 0, 0, targetSize, targetSize, null)
        bGr.dispose()
        return bimage
    }

    private fun extractRgbaBytes(img: BufferedImage): ByteArray {
        val width = img.width
        val height = img.height
        // Ensure the image is converted to TYPE_4BYTE_ABGR to access consistent pixel byte data
        val convertedImg = BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR)
        val g = convertedImg.createGraphics()
        // Drawing into a fresh ABGR image brings any source type, such as indexed or grayscale, to
        // the same byte layout.
        g.drawImage(img, 0, 0, null)
        g.dispose()

        val dataBuffer = convertedImg.raster.dataBuffer as DataBufferByte
        val rawPixels = dataBuffer.data
        val srcRGBA = ByteArray(width * height * 4)

        // rawPixels is [A, B, G, R, ...]
        // We want srcRGBA to be in [R, G, B, A, ...] order for SdfGenerator
        for (i in 0 until width * height) {
            // Pixel i occupies bytes i*4 to i*4+3, so pixel 1 is bytes 4 to 7.
            val base = i * 4
            srcRGBA[base] = rawPixels[base + 3]     // Red channel
            srcRGBA[base + 1] = rawPixels[base + 2] // Green channel
            srcRGBA[base + 2] = rawPixels[base + 1] // Blue channel
            srcRGBA[base + 3] = rawPixels[base]     // Alpha channel
        }
        return srcRGBA
    }
}
