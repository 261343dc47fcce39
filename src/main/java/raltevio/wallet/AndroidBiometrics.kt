/*
 * Shows a strong-biometric prompt bound to a cipher and reports the outcome through one of three
 * callbacks: the unlocked cipher on success, a cancel when the prompt is backed out of, or a
 * message for any other failure. available() tells callers whether strong biometrics can be used
 * before they prompt.
 */
package raltevio.wallet

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

/**
 * Android's biometric prompt, behind `Biometrics`.
 *
 * Strong biometrics only, with the given cipher as the crypto object.
 */
internal class AndroidBiometrics(
    private val activity: FragmentActivity,
    private val mainExecutor: Executor,
) : Biometrics {
    override fun available(): Boolean =
        BiometricManager
            .from(activity)
            .canAuthenticate(Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * title, subtitle and negative are string resource ids. The title goes through withAppName,
     * while the other two are resolved as they are.
     */
    override fun prompt(
        title: Int,
        subtitle: Int,
        negative: Int,
        cipher: Cipher,
        onAuthorised: (Cipher) -> Unit,
        onCancelled: () -> Unit,
        onFailed: (CharSequence) -> Unit,
    ) {
        val callback =
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Without a crypto object nothing was unlocked, so a successful prompt is
                    // still reported as a failure.
                    val unlocked =
                        result.cryptoObject?.cipher
                            ?: return onFailed(activity.getString(R.string.biometric_no_crypto_object))
                    onAuthorised(unlocked)
                }

                override fun onAuthenticationError(
                    errorCode: Int,
                    errString: CharSequence,
                ) {
                    when (errorCode) {
                        // Backing out, whether by the negative button, the user or the system, is
                        // reported as a cancel. Every other code passes the platform's message on.
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        -> onCancelled()
                        else -> onFailed(errString)
                    }
                }
            }

        // With confirmation off, a passive biometric succeeds without an extra tap.
        val info =
            BiometricPrompt.PromptInfo
                .Builder()
                .setTitle(activity.withAppName(title))
                .setSubtitle(activity.getString(subtitle))
                .setNegativeButtonText(activity.getString(negative))
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
                .setConfirmationRequired(false)
                .build()

        BiometricPrompt(activity, mainExecutor, callback)
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }
}
