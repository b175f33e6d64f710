package com.cyvarel.spatial.primer.cli.init

import java.nio.file.Path

class WrapperGenerator {
    fun generate(outputDir: Path, distributionUrl: String?, offline: Boolean, wrapperJarPath: Path?): Unit =
        TODO("see the init issue")
}
