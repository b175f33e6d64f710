package com.cyvarel.spatial.primer.cli.output

import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry
import kotlinx.serialization.Serializable

/** Result of `doctor`: detected versions, the recommended set and the findings. */
@Serializable
data class DoctorReport(
    val projectPath: String,
    val detected: DetectedVersions,
    val recommended: CompatibilityEntry,
    val findings: List<Finding>,
    val exitCode: Int,
)
