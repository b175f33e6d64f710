/*
 * Reads the url fields of the "layer" and "sdf" arrays in an AI Split JSON object and downloads
 * each one into a "layers" or "sdfs" folder under the temp directory. It returns the local files
 * as DownloadedAssets. Any failed download throws through the private downloadFile wrapper, so the
 * call either returns both lists or fails.
 */
package com.cyvarel.spatial.primer.cli.icon

import com.cyvarel.spatial.primer.cli.utils.DownloadUtils
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Declares the "icon" command, whose own run step does nothing.
 */
object AiSplitDownloader {

    data class DownloadedAssets(
        val layers: List<File>,
        val sdfs: List<File>,
    )

    /**
     * Downloads all layer and SDF images listed in the AI Split response into [tempDir].
     * Empty URLs are skipped and both lists are returned in reverse of the response order.
     */
    fun downloadAssets(dataObj: JsonObject, tempDir: File): DownloadedAssets {
        val layerUrls = mutableListOf<String>()
        val sdfUrls = mutableListOf<String>()

        dataObj["layer"]?.jsonArray?.forEach {
            // An entry without a url becomes "" here and is filtered out before indexing, so it
            // leaves no gap in the file numbering.
            layerUrls.add(it.jsonObject["url"]?.jsonPrimitive?.content ?: "")
        }

        dataObj["sdf"]?.jsonArray?.forEach {
            sdfUrls.add(it.jsonObject["url"]?.jsonPrimitive?.content ?: "")
        }

        /**
         * This check runs before empty URLs are dropped, so it only rejects a missing or empty
         * layer array. The sdf array may be absent.
         */
        if (layerUrls.isEmpty()) {
            throw Exception("No layer URLs found in AI Split response")
        }

        val layersDir = File(tempDir, "layers").also { it.mkdirs() }
        val sdfsDir = File(tempDir, "sdfs").also { it.mkdirs() }

        // Drop empty URLs and download in reverse of the response order
        val reversedLayerUrls = layerUrls.filter { it.isNotEmpty() }.reversed()
        val reversedSdfUrls = sdfUrls.filter { it.isNotEmpty() }.reversed()

        /**
         * The index comes from the filtered and reversed list. For URLs [a, "", b], layer_0.png is
         * b and layer_1.png is a.
         */
        val downloadedLayers = reversedLayerUrls.mapIndexed { index, urlString ->
            val destFile = File(layersDir, "layer_$index.png")
            downloadFile(urlString, destFile)
            destFile
        }

        val downloadedSdfs = reversedSdfUrls.mapIndexed { index, urlString ->
            val destFile = File(sdfsDir, "sdf_$index.png")
            downloadFile(urlString, destFile)
            destFile
        }

        return DownloadedAssets(downloadedLayers, downloadedSdfs)
    }

    private fun downloadFile(urlString: String, destFile: File) {
        // A false result stops the whole call. Files already downloaded earlier in this call are
        // not deleted here.
        val success = DownloadUtils.downloadFile(urlString, destFile.toPath())
        if (!success) {
            throw Exception("Failed to download image from $urlString.")
        }
    }
}
