package raltevio.wallet

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * [ScreenLock] for Android: the OS biometric prompt ([BiometricPrompt]) accepting
 * a strong biometric OR the device screen-lock PIN/pattern/password.
 *
 * Needs a [FragmentActivity] host, since [androidx.biometric.BiometricPrompt] is
 * attached to one.
 */
class AndroidScreenLock(
    private val activity: FragmentActivity,
    private val mainExecutor: Executor,
) : ScreenLock {

    override fun availability(): ScreenLock.Availability =
        when (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS)) {
            BiometricManager.BIOMETRIC_SUCCESS -> ScreenLock.Availability.AVAILABLE
            // Nothing enrolled is kept apart from UNAVAILABLE. Every other status, including
            // unknown codes, counts as unavailable.
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> ScreenLock.Availability.NONE_SET
            else -> ScreenLock.Availability.UNAVAILABLE
        }

    override fun prompt(
        title: Int,
        subtitle: Int,
        onPassed: () -> Unit,
        onCancelled: () -> Unit,
        onFailed: (CharSequence) -> Unit,
    ) {
        // Only success and error are handled. A rejected biometric attempt leaves the prompt open
        // for another try and calls neither callback.
        val callback =
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(
                    result: BiometricPrompt.AuthenticationResult,
                ) {
                    onPassed()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A cancelled prompt (by the system or the user) is a cancel, not a
                    // failure. Any other code surfaces to the caller.
                    if (errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    ) {
                        onCancelled()
                    } else {
                        onFailed(errString)
                    }
                }
            }
        // No negative button is set: with DEVICE_CREDENTIAL allowed, the system supplies its own
        // and the builder rejects one. Confirmation is off, so a passive biometric passes without
        // an extra confirm tap.
        val info =
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.withAppName(title))
                .setSubtitle(activity.getString(subtitle))
                .setAllowedAuthenticators(AUTHENTICATORS)
                .setConfirmationRequired(false)
                .build()
        // Each call builds a new prompt on the activity, and its callbacks run on mainExecutor.
        BiometricPrompt(activity, mainExecutor, callback).authenticate(info)
    }

    private companion object {
        /** Strong biometric OR device credential — never a weak biometric-only gate. */
        const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }
}
