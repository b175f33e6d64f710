package com.cyvarel.spatial.primer.cli.utils

import java.io.IOException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission

object ExtractUtils {
    /**
     * Unzips [archive] into [dest], dropping the single top-level folder when [stripRoot].
     * Keeps the Unix execute bits of the entries and refuses entries that would escape [dest].
     */
    fun extractArchive(archive: Path, dest: Path, stripRoot: Boolean) {
        val target = dest.toAbsolutePath().normalize()
        // Entries without Unix attributes (e.g. zipped on Windows) count as not executable.
        val env = mapOf("enablePosixFileAttributes" to "true", "defaultPermissions" to "rw-r--r--")
        FileSystems.newFileSystem(archive, env).use { zipFs ->
            val root = zipFs.getPath("/")
            val topLevel = Files.list(root).use { it.toList() }
            val base = if (stripRoot && topLevel.size == 1 && Files.isDirectory(topLevel[0])) topLevel[0] else root
            val entries = Files.walk(base).use { stream -> stream.filter { it != base }.toList() }
            for (entry in entries) {
                val newFilePath = target.resolve(base.relativize(entry).toString()).normalize()
                if (!newFilePath.startsWith(target)) {
                    throw IOException("Bad zip entry: $entry")
                }
                if (Files.isDirectory(entry)) {
                    Files.createDirectories(newFilePath)
                } else {
                    Files.createDirectories(newFilePath.parent)
                    Files.copy(entry, newFilePath, StandardCopyOption.REPLACE_EXISTING)
                    if (PosixFilePermission.OWNER_EXECUTE in Files.getPosixFilePermissions(entry)) {
                        newFilePath.toFile().setExecutable(true, false)
                    }
                }
            }
        }
    }
}
