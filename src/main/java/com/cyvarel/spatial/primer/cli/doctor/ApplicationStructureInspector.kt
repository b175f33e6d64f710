package com.cyvarel.spatial.primer.cli.doctor

import com.cyvarel.spatial.primer.cli.output.Finding
import java.nio.file.Path

class ApplicationStructureInspector {
    fun inspect(projectPath: Path): List<Finding> = TODO("see the doctor issue")
}
