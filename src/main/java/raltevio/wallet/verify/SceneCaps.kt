package raltevio.wallet.verify

// What this phone's camera reports it can control. The exposure and ISO
// ranges are null when the camera does not report them.
data class SceneCaps(
    val manualSensor: Boolean,
    val exposureRangeNs: LongRange?,
    val isoRange: IntRange?,
    val compensationRange: IntRange,
    val compensationStepEv: Double,
    val fps: IntRange,
)
