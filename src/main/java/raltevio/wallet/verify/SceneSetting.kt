package raltevio.wallet.verify

/** What the scene strategy wants the session to apply. */
sealed interface SceneSetting {
    /** Exposure compensation on the camera's own auto-exposure. */
    data class Auto(
        val compensation: Int,
    ) : SceneSetting

    /** Manual exposure time, sensitivity and frame duration. */
    data class Manual(
        val exposureNs: Long,
        val iso: Int,
        val frameDurationNs: Long,
    ) : SceneSetting
}
