package com.cyvarel.spatial.primer.cli.utils

import kotlin.math.sqrt

/**
 * Signed distance field of the shape given by the source alpha (alpha >= 0.5 is inside),
 * built on an exact Euclidean distance transform (lower envelope of parabolas, one pass per
 * column and one per row).
 */
object SdfGenerator {
    enum class RGBFillMode { White, Black, Distance, Source }

    /**
     * Writes into [dst] (RGBA, `width*height*4`) the field of [src] (RGBA, same size):
     * alpha = 0.5 + 0.5·(clamp01(inside distance / [maxInside]) − clamp01(outside distance / [maxOutside])),
     * so 0.5 on the edge. A [postProcessDistance] above 0 refines the pixels near the edge by
     * placing the edge inside the nearest opposite pixel according to its (anti-aliased) alpha.
     */
    fun generateRaw(
        src: ByteArray,
        dst: ByteArray,
        width: Int,
        height: Int,
        maxInside: Float,
        maxOutside: Float,
        postProcessDistance: Float,
        rgbMode: RGBFillMode,
    ) {
        val n = width * height
        val alpha = FloatArray(n) { (src[it * 4 + 3].toInt() and 0xFF) / 255f }
        val inside = BooleanArray(n) { alpha[it] >= 0.5f }
        val nearestOutside = IntArray(n)
        val nearestInside = IntArray(n)
        val dOutside = transform(BooleanArray(n) { !inside[it] }, width, height, nearestOutside)
        val dInside = transform(inside, width, height, nearestInside)

        for (i in 0 until n) {
            val isIn = inside[i]
            val site = if (isIn) nearestOutside[i] else nearestInside[i]
            val centre = sqrt(if (isIn) dOutside[i] else dInside[i]).toFloat()
            // Share of the nearest opposite pixel covered by the shape: the edge lies inside it.
            val cover = if (site >= 0 && postProcessDistance > 0f && centre - 0.5f <= postProcessDistance) {
                alpha[site]
            } else if (isIn) 0f else 1f
            val value = if (isIn) {
                0.5f + 0.5f * ((centre - 0.5f + cover) / maxInside).coerceIn(0f, 1f)
            } else {
                0.5f - 0.5f * ((centre + 0.5f - cover) / maxOutside).coerceIn(0f, 1f)
            }
            val v = Math.round(value * 255f).toByte()
            val o = i * 4
            when (rgbMode) {
                RGBFillMode.White -> { dst[o] = -1; dst[o + 1] = -1; dst[o + 2] = -1 }
                RGBFillMode.Black -> { dst[o] = 0; dst[o + 1] = 0; dst[o + 2] = 0 }
                RGBFillMode.Distance -> { dst[o] = v; dst[o + 1] = v; dst[o + 2] = v }
                RGBFillMode.Source -> { dst[o] = src[o]; dst[o + 1] = src[o + 1]; dst[o + 2] = src[o + 2] }
            }
            dst[o + 3] = v
        }
    }

    /**
     * Squared distance of every pixel to the nearest [feature] pixel (infinite when there is none);
     * the index of that pixel goes into [nearest] (-1 when there is none).
     */
    private fun transform(feature: BooleanArray, width: Int, height: Int, nearest: IntArray): DoubleArray {
        val inf = Double.POSITIVE_INFINITY
        // Columns: distance to the nearest feature row in the same column.
        val colDist = DoubleArray(width * height)
        val colRow = IntArray(width * height)
        for (x in 0 until width) {
            var last = -1
            for (y in 0 until height) {
                if (feature[y * width + x]) last = y
                colRow[y * width + x] = last
            }
            last = -1
            for (y in height - 1 downTo 0) {
                val i = y * width + x
                if (feature[i]) last = y
                val up = colRow[i]
                if (last >= 0 && (up < 0 || last - y < y - up)) colRow[i] = last
                colDist[i] = if (colRow[i] < 0) inf else (y - colRow[i]).toDouble()
            }
        }
        // Rows: lower envelope of the parabolas (q - x)² + colDist(q)².
        val result = DoubleArray(width * height)
        val v = IntArray(width)
        val z = DoubleArray(width + 1)
        val f = DoubleArray(width)
        for (y in 0 until height) {
            for (x in 0 until width) f[x] = colDist[y * width + x].let { it * it }
            var k = -1
            for (q in 0 until width) {
                if (f[q] == inf) continue
                if (k < 0) {
                    k = 0; v[0] = q; z[0] = -inf; z[1] = inf
                    continue
                }
                var p = v[k]
                var s = ((f[q] + q.toDouble() * q) - (f[p] + p.toDouble() * p)) / (2.0 * (q - p))
                while (s <= z[k]) {
                    k--
                    p = v[k]
                    s = ((f[q] + q.toDouble() * q) - (f[p] + p.toDouble() * p)) / (2.0 * (q - p))
                }
                k++; v[k] = q; z[k] = s; z[k + 1] = inf
            }
            val empty = k < 0
            k = 0
            for (x in 0 until width) {
                val i = y * width + x
                if (empty) {
                    result[i] = inf; nearest[i] = -1
                    continue
                }
                while (z[k + 1] < x) k++
                val q = v[k]
                result[i] = (x - q).toDouble() * (x - q) + f[q]
                nearest[i] = colRow[y * width + q] * width + q
            }
        }
        return result
    }
}
