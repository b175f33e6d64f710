package com.cyvarel.spatial.primer.cli.utils

import com.cyvarel.spatial.primer.cli.ToolArtifact

object XmlParser {
    fun getAllVersions(xml: String, artifact: ToolArtifact): List<ArtifactInfo> = TODO("see the tools issue")

    fun getBestArtifact(xml: String, artifact: ToolArtifact, version: String): ArtifactInfo? = TODO("see the tools issue")
}
