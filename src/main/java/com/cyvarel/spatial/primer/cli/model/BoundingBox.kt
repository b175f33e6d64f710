/*
 * Axis-aligned 3D box given by its min and max corners, with derived size and center.
 */
package com.cyvarel.spatial.primer.cli.model

data class BoundingBox(
    val minX: Float,
    val minY: Float,
    val minZ: Float,
    val maxX: Float,
    val maxY: Float,
    val maxZ: Float,
) {
    data class Center(val x: Float, val y: Float, val z: Float)

    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    val depth: Float get() = maxZ - minZ
    /**
     * The center is the midpoint of each axis; for example, minX 0 and maxX 4 give x 2.
     */
    val center: Center get() = Center((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2)
}
