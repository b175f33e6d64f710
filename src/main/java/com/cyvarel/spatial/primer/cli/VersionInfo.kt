/*
 * Lazily loads a bundled properties resource once and exposes version strings from it, falling
 * back to a fixed snapshot string, and artifactVersion to version, when absent.
 */
package com.cyvarel.spatial.primer.cli

import java.util.Properties

object VersionInfo {
    private val properties: Properties? by lazy {
        VersionInfo::class.java
            .getResourceAsStream("/META-INF/primer-cli/version.properties")
            ?.use { stream -> Properties().apply { load(stream) } }
    }

    val version: String by lazy {
        properties?.getProperty("version") ?: "0.0.0-SNAPSHOT"
    }

    val artifactVersion: String by lazy {
        properties?.getProperty("artifactVersion") ?: version
    }
}
