/*
 * Holds the split settings decoded from JSON: region entries keyed by name and timeouts, both
 * defaulting when absent.
 */
package com.cyvarel.spatial.primer.cli.icon.tcc

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiSplitTccConfig(
    @SerialName("region_config")
    val regionConfig: Map<String, RegionSpecificConfig> = emptyMap(),

    @SerialName("timeout_ms")
    val timeoutMs: TimeoutConfig = TimeoutConfig()
)
