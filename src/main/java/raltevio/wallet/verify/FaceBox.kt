package raltevio.wallet.verify

/**
 * A detected face: eye midpoint and eye distance as fractions of the detector bitmap.
 */
data class FaceBox(
    val centreX: Double,
    val centreY: Double,
    val eyeDistance: Double,
    /** Mean luminance around the eyes, when it could be measured. */
    val luma: Double? = null,
)
