package raltevio.wallet.verify

/** Lets the shell obtain camera permission. */
interface CameraPermission {
    /** True once the OS has granted camera access. */
    fun granted(): Boolean

    /** Ask the OS for camera access. [onAnswer] fires with the user's choice, immediately if granted. */
    fun request(onAnswer: (granted: Boolean) -> Unit)
}
