package raltevio.wallet

import javax.crypto.Cipher

/** Biometric or device-credential authentication. */
interface Biometrics {
    /** True when the device can authenticate now. */
    fun available(): Boolean

    /**
     * Show the system prompt for [cipher] and report the outcome through [onAuthorised],
     * [onCancelled] or [onFailed].
     */
    fun prompt(
        title: Int, subtitle: Int, negative: Int, cipher: Cipher,
        onAuthorised: (Cipher) -> Unit, onCancelled: () -> Unit, onFailed: (CharSequence) -> Unit,
    )
}
