package raltevio.wallet.verify

/** Size, frame rate and capabilities of the opened camera. */
data class CameraDescription(
    val width: Int,
    val height: Int,
    val fps: Int,
    val capabilities: CameraCapabilities? = null,
)
