/*
 * Four serializable severity levels, declared in order with MISSING after ERROR.
 */
package com.cyvarel.spatial.primer.cli.output

import kotlinx.serialization.Serializable

@Serializable
enum class Severity { INFO, WARN, ERROR, MISSING }
