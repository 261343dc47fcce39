package raltevio.wallet

/**
 * Holds the lock open for a brief absence from the wallet: while a file picker is open, or while
 * credentials are being entered.
 *
 * Only taken when nothing secret could be in view, because this component cannot see what is.
 */
class BriefAbsence(private val now: () -> Long) {

    // How long an absence is held open for each reason.
    enum class Reason(val limitMs: Long) { FILES(5 * 60_000L), CREDENTIALS(2 * 60_000L) }

    var held: Reason? = null
        private set

    private var pickerOpen: Boolean = false
    private val focused = mutableSetOf<Any>()

    // Credential entry still counts for LINGER_MS after the last field loses focus.
    private var lingerUntil: Long? = null

    private var heldUntil: Long? = null

    /** A file picker was opened. */
    fun pickerOpened() { pickerOpen = true }

    fun pickerClosed() { pickerOpen = false }

    fun credentialFocus(source: Any, hasFocus: Boolean) {
        if (hasFocus) {
            focused.add(source)
        } else if (focused.remove(source)) {
            lingerUntil = now() + LINGER_MS
        }
    }

    /** Whether a credential field has focus, or lost it within [LINGER_MS]. */
    fun enteringCredentials(): Boolean =
        when { focused.isNotEmpty() -> true; else -> lingerUntil?.let { now() <= it } ?: false }

    /**
     * @return how long the absence is held, or null when it is not held.
     */
    fun onStopped(secretOnScreen: Boolean): Long? {
        if (secretOnScreen) return null
        val reason = when {
            pickerOpen -> Reason.FILES
            enteringCredentials() -> Reason.CREDENTIALS
            else -> return null
        }
        held = reason
        heldUntil = now() + reason.limitMs
        return reason.limitMs
    }

    /**
     * @return whether to lock: false when they came back within the window, or when no absence
     * was being held.
     */
    fun onStarted(): Boolean {
        val deadline = heldUntil ?: return false
        heldUntil = null
        held = null
        return if (now() < deadline) false else true.also { forget() }
    }

    /** Whether a held absence has run out while still away; clears it if so. */
    fun lapsed(): Boolean {
        val deadline = heldUntil ?: return false
        if (now() < deadline) return false
        heldUntil = null
        held = null
        forget()
        return true
    }

    fun forget() { pickerOpen = false; focused.clear(); lingerUntil = null }

    companion object {
        const val LINGER_MS = 10_000L
    }
}
