/*
 * Decodes compatibility and SDK dependency JSON into model objects, reading the given file when a
 * path is passed and otherwise a classpath resource bundled with the program. Both loaders share
 * one Json instance, which by default ignores unknown keys.
 */
package com.cyvarel.spatial.primer.cli.metadata

import com.cyvarel.spatial.primer.cli.model.CompatibilityFile
import com.cyvarel.spatial.primer.cli.model.SdkDependenciesFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

class MetadataLoader(private val json: Json = Json { ignoreUnknownKeys = true }) {
    fun loadCompatibility(fromPath: Path?): CompatibilityFile {
        // Only a null path falls back to the resource; a path to a missing file makes
        // Files.readString throw instead.
        val text = fromPath?.let { Files.readString(it, StandardCharsets.UTF_8) }
            ?: readResourceText("compatibility.json")
        return json.decodeFromString(text)
    }

    fun loadSdkDependencies(fromPath: Path?): SdkDependenciesFile {
        val text = fromPath?.let { Files.readString(it, StandardCharsets.UTF_8) }
            ?: readResourceText("sdk-dependencies.json")
        return json.decodeFromString(text)
    }

    private fun readResourceText(resourceName: String): String {
        val cl = MetadataLoader::class.java.classLoader
        // A missing resource throws IllegalStateException; use closes the stream once it is read.
        return cl.getResourceAsStream(resourceName)
            ?.use { it.readBytes().toString(StandardCharsets.UTF_8) }
            ?: throw IllegalStateException("Built-in resource not found: $resourceName")
    }
}
