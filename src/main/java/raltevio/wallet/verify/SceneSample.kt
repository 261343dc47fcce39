package raltevio.wallet.verify

/**
 * One frame's measurement together with the capture values it was taken
 * under.
 */
data class SceneSample(
    val reading: SceneReading,
    /** Exposure time in nanoseconds, or null before the camera reports one. */
    val exposureNs: Long?,
    /** Sensitivity, or null before the camera reports one. */
    val iso: Int?,
    /** Exposure compensation the frame was captured under, or null when not reported. */
    val compensation: Int?,
    /**
     * True once the camera's own auto-exposure has converged. The
     * compensation strategy waits for it before stepping again.
     */
    val aeConverged: Boolean,
    val t: Long,
)
