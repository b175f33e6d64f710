/*
 * Turns an adaptive icon XML into two image layers and their SDF images under tempDir. The
 * extractor supplies the drawable references, the resolver maps each one to a PNG in the module,
 * and each PNG is copied to layers/layer_N.png while LocalSdfGenerator writes sdfs/sdf_N.png. Both
 * returned lists share one order, with the background at index 0 and the foreground at index 1.
 */
package com.cyvarel.spatial.primer.cli.icon

import java.io.File

object AdaptiveIconGenerator {
    /** Generate the layers and their SDFs from an AdaptiveIcon definition */
    fun generateFromAdaptiveIcon(
        moduleDir: File,
        adaptiveIconXml: File,
        tempDir: File,
    ): Pair<List<File>, List<File>> {
        val drawables = AdaptiveIconExtractor.extractFromXml(adaptiveIconXml)
        // This check fires only when both references are missing. If just one is missing, the
        // layer checks below still throw, so both layers are required.
        if (drawables.backgroundPath == null && drawables.foregroundPath == null) {
            throw Exception(
                "Could not find <background> or <foreground> tags with android:drawable in ${adaptiveIconXml.name}"
            )
        }

        // A null reference comes back as null here rather than throwing.
        val bgFile = AdaptiveIconResolver.resolveDrawableToPng(moduleDir, drawables.backgroundPath)
        val fgFile = AdaptiveIconResolver.resolveDrawableToPng(moduleDir, drawables.foregroundPath)

        // Existing directories are reused, and overwrite = true below replaces layer files left by
        // an earlier run.
        val layersDir = File(tempDir, "layers").apply { mkdirs() }
        val sdfsDir = File(tempDir, "sdfs").apply { mkdirs() }

        val finalLayers = mutableListOf<File>()
        val finalSdfs = mutableListOf<File>()

        // Background layer (index 0)
        if (bgFile != null && bgFile.exists()) {
            val targetLayer = File(layersDir, "layer_0.png")
            bgFile.copyTo(targetLayer, overwrite = true)
            finalLayers.add(targetLayer)

            val targetSdf = File(sdfsDir, "sdf_0.png")
            // The SDF is built from the resolved source PNG, not from the copy in layersDir.
            LocalSdfGenerator.generateSdf(bgFile, targetSdf)
            finalSdfs.add(targetSdf)
        } else {
            throw Exception(
                "Failed to resolve background PNG for: ${drawables.backgroundPath}"
            )
        }

        // Foreground layer (index 1)
        if (fgFile != null && fgFile.exists()) {
            val targetLayer = File(layersDir, "layer_1.png")
            fgFile.copyTo(targetLayer, overwrite = true)
            finalLayers.add(targetLayer)

            val targetSdf = File(sdfsDir, "sdf_1.png")
            LocalSdfGenerator.generateSdf(fgFile, targetSdf)
            finalSdfs.add(targetSdf)
        } else {
            throw Exception(
                "Failed to resolve foreground PNG for: ${drawables.foregroundPath}"
            )
        }

        return Pair(finalLayers, finalSdfs)
    }
}
