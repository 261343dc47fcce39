package raltevio.wallet.verify

/** One hand's sign. */
data class HandSign(
    /** Per finger, whether it is raised. */
    val raised: List<Boolean>,
    /** The thumb's direction. */
    val thumb: Thumb,
    /** Finger spread. */
    val spread: Float = 0f,
)
