/*
 * Reduces one packed-RGB frame to a SceneReading in a single pass. Every pixel adds its luma to
 * the frame mean, while only pixels outside a box around the face feed the background's
 * max-channel percentile and clip fraction. The box is placed from the face's centre and eye
 * distance, given as fractions of the frame.
 */
package raltevio.wallet.verify

import java.util.Arrays
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * What one frame says about the scene, with the face kept apart from the
 * background.
 */
data class SceneReading(
    /** Mean luma over the frame, 0-255. */
    val meanLuma: Double,
    /** Luma of the face, or null when no face is given. */
    val faceLuma: Double?,
    /**
     * The [HIGH_PERCENTILE] percentile of per-pixel max-channel over
     * background pixels — the brightest real surfaces rather than the
     * longest tail.
     */
    val backgroundHigh: Double,
    /** Fraction of background pixels at or above [CLIP_LEVEL]. */
    val backgroundClip: Double,
) {
    companion object {
        /** Max-channel value counted as clipped. */
        const val CLIP_LEVEL = 250

        /** Percentile of the background reported as [backgroundHigh]. */
        const val HIGH_PERCENTILE = 0.90

        /**
         * The face and a margin around it are dropped from the background
         * measurement. Sized in eye-distances.
         */
        const val FACE_HALF_WIDTH = 1.6
        /**
         * The box spans ±1.6 eye distances sideways, 1.6 above and 2.6 below the centre; the eye
         * distance is scaled by width for both axes.
         */
        const val FACE_ABOVE = 1.6
        const val FACE_BELOW = 2.6

        fun of(pixels: IntArray, width: Int, height: Int, face: FaceBox?): SceneReading {
            require(width > 0 && height > 0 && pixels.size == width * height) { "a frame has its pixels" }
            // Sized for the worst case; only the first n entries hold background values.
            val values = IntArray(pixels.size)
            val eye = (face?.eyeDistance ?: 0.0) * width
            val cx = face?.centreX?.times(width) ?: 0.0
            val cy = face?.centreY?.times(height) ?: 0.0
            var sum = 0L
            var n = 0
            var clipped = 0
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val p = pixels[y * width + x]
                    val r = (p shr 16) and 0xff
                    val g = (p shr 8) and 0xff
                    val b = p and 0xff
                    // Integer luma with 0.299/0.587/0.114 weights, added for every pixel, face
                    // included, before the face test.
                    sum += (r * 299 + g * 587 + b * 114) / 1000
                    // Pixel centres inside the box, edges included, are left out of the
                    // background.
                    if (face != null &&
                        x + 0.5 >= cx - FACE_HALF_WIDTH * eye &&
                        x + 0.5 <= cx + FACE_HALF_WIDTH * eye &&
                        y + 0.5 >= cy - FACE_ABOVE * eye &&
                        y + 0.5 <= cy + FACE_BELOW * eye
                    ) {
                        continue
                    }
                    // Max-channel rather than luma: a saturated colour shines
                    // bright in one channel while its luma sits low.
                    val m = max(r, max(g, b))
                    values[n] = m
                    if (m >= CLIP_LEVEL) clipped++
                    n++
                }
            }
            // When the face covers the whole frame, measure the whole frame
            // instead and keep the face luma.
            if (n == 0) return of(pixels, width, height, null).copy(faceLuma = face?.luma)
            val sorted = values.copyOf(n).apply { Arrays.sort(this) }
            // Nearest-rank index, e.g. n = 1000 gives round(899.1) = 899.
            val idx = ((n - 1) * HIGH_PERCENTILE).roundToInt()
            // meanLuma divides by every pixel, backgroundClip only by the background count n.
            return SceneReading(
                meanLuma = sum.toDouble() / pixels.size,
                faceLuma = face?.luma,
                backgroundHigh = sorted[idx].toDouble(),
                backgroundClip = clipped.toDouble() / n,
            )
        }
    }
}
