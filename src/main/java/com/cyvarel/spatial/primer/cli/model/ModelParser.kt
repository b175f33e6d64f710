/*
 * Contract for turning a model file into ModelMetadata; implementations may throw IOException or
 * InterruptedException.
 */
package com.cyvarel.spatial.primer.cli.model

import java.io.File
import java.io.IOException

interface ModelParser {
    @Throws(IOException::class, InterruptedException::class)
    fun parseInfo(file: File): ModelMetadata
}
