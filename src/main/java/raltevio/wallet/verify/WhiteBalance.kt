package raltevio.wallet.verify

/** Per-channel white-balance gains. */
data class WhiteBalance(
    val red: Float,
    val greenEven: Float,
    val greenOdd: Float,
    val blue: Float,
)
