/*
 * Writes a `package.xml` for an installed component, with the revision parsed from its version
 * string and the name taken from `toolName`.
 */
package com.cyvarel.spatial.primer.cli.utils

import com.cyvarel.spatial.primer.cli.ToolArtifact
import com.cyvarel.spatial.primer.cli.toolName
import java.nio.file.Files
import java.nio.file.Path

/** Writes the `package.xml` that marks an installed PICO SDK component and its revision. */
object PackageXmlGenerator {
    fun generate(dir: Path, artifact: ToolArtifact, version: String, overwrite: Boolean) {
        val file = dir.resolve("package.xml")
        // An existing file is left untouched unless overwrite is true.
        if (Files.exists(file) && !overwrite) return
        // The version is split on '.' and '-', and non-numeric parts become 0. For example,
        // "1.2.3-beta" gives [1,2,3,0], so major 1, minor 2 and micro 3. "2.1" gives micro 0
        // through getOrElse.
        val parts = version.split('.', '-').map { it.toIntOrNull() ?: 0 }
        val name = toolName(artifact)
        // The directory is created first, so writing into a fresh location works.
        Files.createDirectories(dir)
        Files.writeString(
            file,
            """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!-- PICO Spatial SDK component -->
            |<package name="pico-$name" path="$name">
            |    <revision>
            |        <major>${parts.getOrElse(0) { 0 }}</major>
            |        <minor>${parts.getOrElse(1) { 0 }}</minor>
            |        <micro>${parts.getOrElse(2) { 0 }}</micro>
            |    </revision>
            |    <display-name>PICO $name $version</display-name>
            |</package>
            |""".trimMargin()
        )
    }
}
