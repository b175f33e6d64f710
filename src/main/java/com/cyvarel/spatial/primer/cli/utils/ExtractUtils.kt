package com.cyvarel.spatial.primer.cli.utils

import java.nio.file.Path

object ExtractUtils {
    fun extractArchive(archive: Path, dest: Path, stripRoot: Boolean): Unit = TODO("see the tools issue")
}
