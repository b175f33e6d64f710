/*
 * Holds a downloadable artifact's URL, checksum, version, and target OS and architecture.
 */
package com.cyvarel.spatial.primer.cli.utils

data class ArtifactInfo(
  val url: String,
  val checksum: String,
  val version: String,
  val os: String,
  val arch: String,
)
