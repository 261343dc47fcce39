package raltevio.wallet.vault

/**
 * A failure from the device-backed key layer, surfaced by [DeviceKeys].
 */
sealed class DeviceKeyException(message: String, cause: Throwable?) : Exception(message, cause) {
    /**
     * The biometric Keystore key is **permanently invalidated** - a new fingerprint/face was enrolled
     * after it was created, so it can never be used again.
     */
    class BiometricKeyInvalidated(cause: Throwable?) :
        DeviceKeyException("the biometric key was invalidated by a new enrolment", cause)

    /**
     * The device-key or biometric-key layer could not be used, as opposed to the permanent
     * [BiometricKeyInvalidated] above.
     */
    class Unavailable(message: String, cause: Throwable? = null) : DeviceKeyException(message, cause)
}
