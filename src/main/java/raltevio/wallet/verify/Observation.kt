/*
 * Carries a mean luma reading, plus a motion value and a face box, either of which may be null.
 */
package raltevio.wallet.verify

data class Observation(
    val meanLuma: Double,
    val motion: Double?,
    val face: FaceBox?,
)
