/*
 * Pairs the resolved CompatibilityEntry with a list of warning messages.
 */
package com.cyvarel.spatial.primer.cli.metadata

import com.cyvarel.spatial.primer.cli.model.CompatibilityEntry

data class ResolveResult(
    val resolved: CompatibilityEntry,
    val warnings: List<String>
)
