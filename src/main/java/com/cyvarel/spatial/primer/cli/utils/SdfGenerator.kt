package com.cyvarel.spatial.primer.cli.utils

object SdfGenerator {
    enum class RGBFillMode { White, Black, Distance, Source }

    fun generateRaw(
        src: ByteArray,
        dst: ByteArray,
        width: Int,
        height: Int,
        maxInside: Float,
        maxOutside: Float,
        postProcessDistance: Float,
        rgbMode: RGBFillMode,
    ): Unit = TODO("see the icon issue")
}
