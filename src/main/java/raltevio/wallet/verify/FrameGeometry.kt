package raltevio.wallet.verify

/**
 * How the camera's buffer sits against the upright picture it shows.
 */
data class FrameGeometry(
    /** Width and height of the upright picture. */
    val uprightWidth: Int,
    val uprightHeight: Int,
    /** The frame's rotation, a multiple of 90. */
    val rotationDegrees: Int,
) {
    /**
     * This makes toBuffer's else branch unreachable.
     */
    init {
        require(uprightWidth > 0 && uprightHeight > 0) { "a frame has a size" }
        require(rotationDegrees in ROTATIONS) { "a camera rotates by a quarter turn" }
    }

    /**
     * At a quarter turn, width and height swap: an upright 1080×1920 picture arrives as a
     * 1920×1080 buffer.
     */
    private val quarterTurned: Boolean
        get() = rotationDegrees == 90 || rotationDegrees == 270

    /** The width of the buffer the camera delivers. */
    val bufferWidth: Int get() = if (quarterTurned) uprightHeight else uprightWidth

    /** The height of that buffer. */
    val bufferHeight: Int get() = if (quarterTurned) uprightWidth else uprightHeight

    /**
     * Maps a point given as fractions across the upright picture to fractions across the buffer.
     */
    fun toBuffer(u: Double, v: Double): Pair<Double, Double> = when (rotationDegrees) {
        0 -> u to v
        // At 90, the upright point (0.25, 0.1) maps to (0.1, 0.75) in the buffer.
        90 -> v to (1.0 - u)
        180 -> (1.0 - u) to (1.0 - v)
        270 -> (1.0 - v) to u
        else -> u to v
    }

    private companion object {
        val ROTATIONS = setOf(0, 90, 180, 270)
    }
}
