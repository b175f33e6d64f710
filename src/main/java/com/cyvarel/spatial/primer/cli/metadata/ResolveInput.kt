/*
 * Holds the requested primer and SDK versions, either of which may be null.
 */
package com.cyvarel.spatial.primer.cli.metadata

data class ResolveInput(
    val primerVersion: String?,
    val sdkVersion: String?
)
