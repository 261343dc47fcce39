package raltevio.wallet.verify

/** What the phone's camera offers. */
data class CameraCapabilities(
    /** Hardware level, or null when it could not be read. */
    val hardwareLevel: Int?,
    val manualPostProcessing: Boolean,
    val raw: Boolean,
    val toneCurve: Boolean,
    val identityTransform: Boolean,
)
