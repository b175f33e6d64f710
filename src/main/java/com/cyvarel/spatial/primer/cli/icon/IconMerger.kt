package com.cyvarel.spatial.primer.cli.icon

import java.io.File

object IconMerger {

    /**
     * Merges a list of PNG layer files bottom-to-top and returns the resulting merged file.
     * Uses the standard java.awt.image.BufferedImage to perform alpha compositing.
     * Every layer is drawn scaled to the size of the first layer.
     */
    fun mergeLayers(layers: List<File>, outputFile: File): File {
        if (layers.isEmpty()) {
            throw IllegalArgumentException("Cannot merge empty list of layers")
        }

        // Copied as-is, without re-encoding or ARGB conversion; an existing output file is
        // replaced.
        if (layers.size == 1) {
            layers.first().copyTo(outputFile, overwrite = true)
            return outputFile
        }

        // Read first image to determine canvas size
        val baseImg = javax.imageio.ImageIO.read(layers.first())
        val width = baseImg.width
        val height = baseImg.height

        val merged = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = merged.createGraphics()

        // Draw each layer sequentially (bottom-most layer first in z-order)
        layers.forEach { layerFile ->
            val img = javax.imageio.ImageIO.read(layerFile)
            // Scaled to the first layer: a 512x512 layer over a 256x256 base is drawn at half
            // size.
            g.drawImage(img, 0, 0, width, height, null)
        }

        g.dispose()
        javax.imageio.ImageIO.write(merged, "png", outputFile)

        return outputFile
    }
}
