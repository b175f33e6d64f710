package com.cyvarel.spatial.primer.cli.output

import kotlinx.serialization.Serializable

/** Detected versions of known build artifacts. */
@Serializable
data class DetectedVersions(
  val kotlinVersion: VersionEvidence? = null,
  val spatialSdkVersion: VersionEvidence? = null,
  val primerVersion: VersionEvidence? = null,
  val composeCompilerVersion: VersionEvidence? = null,
  val composeRuntimeVersion: VersionEvidence? = null,
  val composeRuntimeArtifactVersion: VersionEvidence? = null,
  val spatialToolsVersion: VersionEvidence? = null,
  val spatialToolsPluginVersion: VersionEvidence? = null,
)
