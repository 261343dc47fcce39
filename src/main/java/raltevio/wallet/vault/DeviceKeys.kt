package raltevio.wallet.vault

import java.io.IOException
import java.security.KeyStoreException
import javax.crypto.Cipher

/**
 * The hardware-backed (StrongBox-preferred, TEE-fallback) AES-256-GCM operations the [Vault] needs,
 * behind an interface so the [Vault] is handed any [DeviceKeys] and never builds a Keystore key
 * itself. Production binds this to [KeystoreDeviceKeys].
 *
 * The owned secret is wrapped/unwrapped with a DEVICE_KEY that needs **no** user authentication;
 * biometric unlock uses a separate BIOMETRIC_KEY that is invalidated by a new biometric enrolment.
 */
interface DeviceKeys {

    /**
     * AES-256-GCM encrypts [plaintext] under the no-auth DEVICE_KEY (create-once), returning a fresh
     * random IV and the sealed bytes. A primitive key-op failure throws [DeviceKeyException].
     */
    @Throws(IOException::class, KeyStoreException::class, DeviceKeyException.Unavailable::class)
    fun wrapWithDeviceKey(plaintext: ByteArray): WrappedSecret

    /**
     * Decrypts [wrapped] with the no-auth DEVICE_KEY. Throws [DeviceKeyException] if the key is
     * unavailable or the ciphertext is rejected.
     */
    @Throws(IOException::class, DeviceKeyException.Unavailable::class)
    fun unwrapWithDeviceKey(wrapped: WrappedSecret): ByteArray

    /**
     * Deletes any existing BIOMETRIC_KEY and creates a fresh encrypt-capable one, returning an
     * **initialised** encrypt [Cipher] for the caller to authorise through `BiometricPrompt` and then
     * [javax.crypto.Cipher.doFinal] to seal the secondary wrap. Created `setUserAuthenticationRequired(true)` with
     * `setInvalidatedByBiometricEnrollment(true)`, StrongBox with TEE fallback. Throws
     * [DeviceKeyException] if the key cannot be created.
     */
    fun newBiometricEncryptCipher(): Cipher

    /**
     * Builds a decrypt [Cipher] primed with [iv] under the existing BIOMETRIC_KEY, for `BiometricPrompt`.
     * Throws [DeviceKeyException.BiometricKeyInvalidated] if a new enrolment permanently invalidated
     * the key.
     */
    @Throws(
        IOException::class,
        DeviceKeyException.BiometricKeyInvalidated::class,
        DeviceKeyException.Unavailable::class,
    )
    /**
     * The iv must be the one the encrypt cipher generated when the slot was sealed. With any other
     * iv, GCM rejects the ciphertext at doFinal. BiometricKeyInvalidated is permanent, unlike
     * Unavailable, so retrying cannot succeed. Only a fresh key from newBiometricEncryptCipher and
     * a new seal make biometric unlock work again.
     */
    fun biometricDecryptCipher(iv: ByteArray): Cipher

    /** Deletes the BIOMETRIC_KEY; the secondary wrap is dropped by the caller. */
    fun deleteBiometricKey()
}
