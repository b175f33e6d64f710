package com.cyvarel.spatial.primer.cli.template

import kotlinx.serialization.Serializable

/**
 * Template configuration: a list of maps, each from a string key to a list of strings.
 */
@Serializable
data class TemplateConfig(
    val templates: List<Map<String, List<String>>>,
)
