/*
 * Reduces an SDK version to its leading major.minor, e.g. "0.11.3" gives "0.11"; input that does
 * not match throws IllegalStateException.
 */
package com.cyvarel.spatial.primer.cli.template

object TemplateVersionResolver {
    fun fromSpatialSdkVersion(spatialSdkVersion: String): String {
        val match = Regex("^(\\d+)\\.(\\d+)").find(spatialSdkVersion)
            ?: error("Invalid Spatial SDK version: $spatialSdkVersion")
        return "${match.groupValues[1]}.${match.groupValues[2]}"
    }
}
