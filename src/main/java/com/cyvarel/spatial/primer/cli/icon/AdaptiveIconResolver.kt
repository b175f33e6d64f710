/*
 * Maps a reference such as @drawable/name to a PNG under moduleDir/src/main/res. It searches
 * density folders from highest to lowest, then anydpi, then the unqualified folder, and returns
 * the first match or null.
 */
package com.cyvarel.spatial.primer.cli.icon

import java.io.File

object AdaptiveIconResolver {
    /**
     * Resolve reference like @drawable/layer_background to a PNG file within the module resources
     */
    fun resolveDrawableToPng(moduleDir: File, resourceRef: String?): File? {
        // Null references, references without a leading @, and any that do not split into exactly
        // a type and a name all give null instead of an error.
        if (resourceRef == null || !resourceRef.startsWith("@")) {
            return null
        }

        val refParts = resourceRef.substring(1).split("/")
        if (refParts.size != 2) {
            return null
        }
        val resType = refParts[0]
        val resName = refParts[1]

        val resDir = File(moduleDir, "src/main/res")
        if (!resDir.exists()) return null

        val densityOrder =
            listOf("xxxhdpi", "xxhdpi", "xhdpi", "hdpi", "mdpi", "ldpi", "anydpi", "")
        for (density in densityOrder) {
            // The empty entry maps to the plain folder, for example drawable rather than
            // drawable-mdpi. Only .png files are sought.
            val folderName = if (density.isEmpty()) resType else "$resType-$density"
            val folder = File(resDir, folderName)
            if (folder.exists() && folder.isDirectory) {
                val targetFile = File(folder, "$resName.png")
                if (targetFile.exists() && targetFile.isFile) {
                    return targetFile
                }
            }
        }
        return null
    }
}
