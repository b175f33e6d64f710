/*
 * Groups an SdkConfig with its version string, a gradleKtsSnippet text and a list of notes.
 */
package com.cyvarel.spatial.primer.cli.metadata

import com.cyvarel.spatial.primer.cli.model.SdkConfig

data class EmittedDependencies(
    val sdkConfigVersion: String,
    val sdkConfig: SdkConfig,
    val gradleKtsSnippet: String,
    val notes: List<String>
)
