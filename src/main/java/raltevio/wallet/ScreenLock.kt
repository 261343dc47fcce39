package raltevio.wallet

/**
 * The phone's own screen lock.
 */
interface ScreenLock {
    /**
     * Three outcomes, so callers can tell an unset lock from an unusable one.
     */
    enum class Availability { AVAILABLE, NONE_SET, UNAVAILABLE }

    fun availability(): Availability

    /**
     * Prompts for the phone's screen lock credential.
     */
    fun prompt(
        title: Int,
        subtitle: Int,
        onPassed: () -> Unit,
        onCancelled: () -> Unit,
        onFailed: (CharSequence) -> Unit,
    )
}
