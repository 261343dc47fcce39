package raltevio.wallet.verify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.media.FaceDetector
import kotlin.math.abs

/**
 * Measures frame luminance and motion, and locates the face with
 * [android.media.FaceDetector], which takes an RGB_565 bitmap.
 */
class FaceGuide {
    /** Luma grid of the previous frame, for the motion diff. */
    private var previous: IntArray? = null

    fun observe(upright: Bitmap): Observation {
        // One small grid gives both the mean luminance and, against the last one, the motion.
        val cell = Bitmap.createScaledBitmap(upright, LUMA_W, LUMA_H, true)
        val pixels = IntArray(LUMA_W * LUMA_H)
        cell.getPixels(pixels, 0, LUMA_W, 0, 0, LUMA_W, LUMA_H)
        // createScaledBitmap can return the input itself; only a copy is recycled, so the caller's
        // bitmap stays usable.
        if (cell !== upright) cell.recycle()
        // Integer luma with BT.601 weights.
        val grey = IntArray(pixels.size) { i ->
            val p = pixels[i]
            (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
        }
        val luma = grey.average()
        val was = previous
        // The first frame has nothing to compare against, so its motion is null.
        val motion =
            was?.let {
                var total = 0
                for (i in grey.indices) total += abs(grey[i] - it[i])
                // Mean absolute luma difference per grid cell, from 0 to 255.
                total.toDouble() / grey.size
            }
        previous = grey
        return Observation(luma, motion, findFace(upright))
    }

    private fun findFace(upright: Bitmap): FaceBox? {
        val width = FACE_W
        // Even height, at least 2, for the detector.
        val height = (upright.height * width.toLong() / upright.width).toInt()
        // An odd result such as 181 is rounded down to 180.
        val scaled = (height - height % 2).coerceAtLeast(2)
        // Draw into an RGB_565 bitmap, the format the detector takes.
        val bitmap = Bitmap.createBitmap(width, scaled, Bitmap.Config.RGB_565)
        val sized = Bitmap.createScaledBitmap(upright, width, scaled, true)
        // Drawing onto the RGB_565 bitmap converts the pixel format.
        Canvas(bitmap).drawBitmap(sized, 0f, 0f, null)
        if (sized !== upright) sized.recycle()
        val faces = arrayOfNulls<FaceDetector.Face>(1)
        // The detector is asked for at most one face.
        val count = FaceDetector(width, scaled, 1).findFaces(bitmap, faces)
        val face = faces[0]
        if (count < 1 || face == null || face.confidence() < MIN_CONFIDENCE) {
            bitmap.recycle()
            return null
        }
        val mid = PointF()
        face.getMidPoint(mid)
        // Measured on the detector bitmap, so the midpoint and eye distance are in its pixels.
        val luma = faceLuma(bitmap, mid, face.eyesDistance())
        bitmap.recycle()
        // Fractions of the detector bitmap; the eye distance is relative to its width.
        return FaceBox(
            mid.x.toDouble() / width,
            mid.y.toDouble() / scaled,
            face.eyesDistance().toDouble() / width,
            luma,
        )
    }

    /**
     * Mean luminance of the area from one eye distance either side of the eye midpoint,
     * half an eye distance above it to one and a half below; null when that area lies
     * outside the bitmap.
     */
    private fun faceLuma(man: Bitmap, mid: PointF, eyes: Float): Double? {
        // Each edge is clamped to the bitmap; an area wholly past an edge leaves zero width or
        // height.
        val left = (mid.x - eyes).toInt().coerceIn(0, man.width)
        val right = (mid.x + eyes).toInt().coerceIn(0, man.width)
        val top = (mid.y - eyes / 2).toInt().coerceIn(0, man.height)
        val bottom = (mid.y + eyes * 1.5f).toInt().coerceIn(0, man.height)
        val w = right - left
        val h = bottom - top
        if (w <= 0 || h <= 0) return null
        val block = IntArray(w * h)
        man.getPixels(block, 0, w, left, top, w, h)
        var sum = 0
        for (p in block) sum += (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
        return sum.toDouble() / block.size
    }

    private companion object {
        /** Width of the bitmap handed to the detector. */
        const val FACE_W = 240

        /** Size of the grid used for luminance and motion. */
        const val LUMA_W = 32
        const val LUMA_H = 24

        /** Minimum detector confidence for a face to count. */
        const val MIN_CONFIDENCE = 0.4f
    }
}
