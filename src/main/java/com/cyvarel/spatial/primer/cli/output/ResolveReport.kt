/*
 * Holds one resolve result for serialization: the input versions that were given, the matched
 * compatibility entry, and the SDK config that was applied along with its version.
 */
package com.cyvarel.spatial.primer.cli.output

import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry
import com.cyvarel.spatial.primer.cli.model.SdkConfig
import kotlinx.serialization.Serializable

/**
 * Both input versions default to null and notes default to empty, so a report can be built or
 * decoded without them.
 */
@Serializable
data class ResolveReport(
    val inputPrimerVersion: String? = null,
    val inputSpatialSdkVersion: String? = null,
    val resolved: CompatibilityEntry,
    val sdkConfigVersionUsed: String,
    val sdkConfigUsed: SdkConfig,
    val notes: List<String> = emptyList(),
    val gradleKtsSnippet: String,
)
