package raltevio.wallet.verify

/**
 * One captured frame: its JPEG bytes, when it was captured, and the camera facts read alongside
 * it (display colour, exposure, ISO, white balance).
 */
class CapturedFrame(
    val jpeg: ByteArray,
    val tCaptureNs: Long,
    val displayRgb: Rgb?,
    val exposureNs: Long?,
    val iso: Int?,
    val whiteBalance: WhiteBalance?,
    /** Capture-processing report; null when no camera reports one. */
    val processing: CameraProcessing.Report? = null,
)
