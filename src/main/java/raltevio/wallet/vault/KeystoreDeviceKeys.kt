/*
 * Implements DeviceKeys over the AndroidKeyStore, and nothing is cached between calls: each
 * operation opens a fresh KeyStore handle through keyStore(), looks its key up by alias through
 * secretKey(), and builds a new AES/GCM/NoPadding cipher through cipher(). The device key is
 * created lazily by the first wrap, while unwrap expects it to exist already. The biometric path
 * is split in two. newBiometricEncryptCipher replaces the key and returns an initialised encrypt
 * cipher, biometricDecryptCipher primes a decrypt cipher with a stored IV, and the caller finishes
 * both after the user authenticates. Keystore failures are turned into DeviceKeyException.
 */
package raltevio.wallet.vault

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.ProviderException

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The production [DeviceKeys]: two independent AndroidKeyStore AES/GCM keys, both created
 * strongbox-preferred (with TEE fallback), their raw bytes never entering app memory.
 *
 * - **[deviceAlias]** is the DEVICE_KEY: no user authentication, so encrypt/decrypt are immediate.
 * - **[biometricAlias]** is the BIOMETRIC_KEY: `setUserAuthenticationRequired(true)` +
 *   `setInvalidatedByBiometricEnrollment(true)`, used **only** for the biometric slot.
 *
 * If the StrongBox [spec] is rejected (`ProviderException`), the *same* spec is regenerated with
 * `setIsStrongBoxBacked(false)` - never a weaker transformation or fewer constraints.
 */
class KeystoreDeviceKeys(
    private val deviceAlias: String,
    private val biometricAlias: String,
) : DeviceKeys {
    @Throws(IOException::class, KeyStoreException::class, DeviceKeyException.Unavailable::class)
    override fun wrapWithDeviceKey(plaintext: ByteArray): WrappedSecret {
        // Only the first wrap generates the device key; later wraps find the alias and reuse the
        // same key, so every stored WrappedSecret stays decryptable by it.
        ensureKey(deviceAlias, userAuthentication = false)
        val cipher = cipher()
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(deviceAlias))
            // The IV is read back after an encrypt-mode init and stored beside the ciphertext,
            // because unwrap must rebuild the same GCMParameterSpec from it.
            val iv = cipher.iv // GCM generated for us; never reuse an iv.
            return WrappedSecret(iv = iv, ciphertext = cipher.doFinal(plaintext))
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the device key would not encrypt", e)
        }
    }

    @Throws(IOException::class, DeviceKeyException.Unavailable::class)
    override fun unwrapWithDeviceKey(wrapped: WrappedSecret): ByteArray {
        // No ensureKey here: a missing device key surfaces from secretKey as Unavailable rather
        // than being replaced by a new key, which could not decrypt ciphertext sealed under the
        // old one.
        val cipher = cipher()
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey(deviceAlias), gcm(wrapped.iv))
            // doFinal checks the 128-bit GCM tag, so a changed ciphertext or wrong IV throws
            // AEADBadTagException, a GeneralSecurityException, and is reported as Unavailable.
            return cipher.doFinal(wrapped.ciphertext)
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the device key would not decrypt", e)
        }
    }

    override fun newBiometricEncryptCipher(): Cipher {
        // Deleting first makes ensureKey's containsAlias check fail, so a brand-new biometric key
        // is always generated here.
        deleteBiometricKey() // discard any previous seal before sealing a fresh secret.
        ensureKey(biometricAlias, userAuthentication = true)
        val cipher = cipher()
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(biometricAlias))
            // The cipher is returned without doFinal, since the key requires user authentication;
            // the seal happens only once BiometricPrompt authorises this cipher.
            return cipher
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not initialise", e)
        }
    }

    @Throws(
        IOException::class,
        DeviceKeyException.BiometricKeyInvalidated::class,
        DeviceKeyException.Unavailable::class,
    )
    override fun biometricDecryptCipher(iv: ByteArray): Cipher {
        val cipher = cipher()
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey(biometricAlias), gcm(iv))
            return cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw DeviceKeyException.BiometricKeyInvalidated(e)
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not initialise", e)
        }
    }

    override fun deleteBiometricKey() {
        try {
            keyStore().deleteEntry(biometricAlias)
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the biometric key would not delete", e)
        }
    }

    /** Deletes both device keys. */
    @Throws(IOException::class, DeviceKeyException.Unavailable::class)
    fun deleteAll() {
        try {
            val ks = keyStore()
            // The device key is deleted first; if that throws, the biometric key is left in place.
            ks.deleteEntry(deviceAlias)
            ks.deleteEntry(biometricAlias)
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Keystore keys would not delete", e)
        }
    }

    @Throws(IOException::class, DeviceKeyException.Unavailable::class)
    private fun keyStore(): KeyStore =
        try {
            // An AndroidKeyStore instance must be loaded with load(null) before use; each call
            // builds and loads a new one.
            KeyStore.getInstance(PROVIDER).apply { load(null) }
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Android Keystore is not available", e)
        }

    @Throws(IOException::class, DeviceKeyException.Unavailable::class)
    private fun secretKey(alias: String): SecretKey =
        try {
            // getKey returns null for an unknown alias, and the as? cast turns a non-secret entry
            // into null too; both become Unavailable.
            keyStore().getKey(alias, null) as? SecretKey
                ?: throw DeviceKeyException.Unavailable("no Keystore key $alias")
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Keystore would not return $alias", e)
        }

    @Throws(IOException::class, KeyStoreException::class, DeviceKeyException.Unavailable::class)
    private fun ensureKey(
        alias: String,
        userAuthentication: Boolean,
    ) {
        // An existing key is kept as it is; its spec is not checked against the one this call
        // would build.
        if (keyStore().containsAlias(alias)) return

        val generator =
            try {
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
            } catch (e: GeneralSecurityException) {
                throw DeviceKeyException.Unavailable("no AES key generator in the Keystore", e)
            }
        // Try StrongBox first; fall back to the TEE only when StrongBox cannot honour the spec. The
        // fallback is the SAME spec regenerated, never a downgraded one.
        try {
            try {
                // ProviderException is unchecked, so only this inner catch sees it; the outer
                // catch handles checked errors such as a rejected spec in init.
                generator.init(spec(alias, userAuthentication, strongBox = true))
                generator.generateKey()
            } catch (e: ProviderException) {
                generator.init(spec(alias, userAuthentication, strongBox = false))
                generator.generateKey()
            }
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("the Keystore would not generate $alias", e)
        }
    }

    private fun spec(
        alias: String,
        userAuthentication: Boolean,
        strongBox: Boolean,
    ): KeyGenParameterSpec {
        val builder =
            KeyGenParameterSpec
                .Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_BITS)
        builder.setIsStrongBoxBacked(strongBox)
        if (userAuthentication) {
            builder.setUserAuthenticationRequired(true)
            builder.setInvalidatedByBiometricEnrollment(true)
            // setUserAuthenticationParameters exists only from API 30; on older versions the key
            // carries just the two settings above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Per-operation auth, by a strong biometric only.
                builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG,
                )
            }
        }
        return builder.build()
    }

    @Throws(DeviceKeyException.Unavailable::class)
    private fun cipher(): Cipher =
        try {
            Cipher.getInstance(TRANSFORMATION)
        } catch (e: GeneralSecurityException) {
            throw DeviceKeyException.Unavailable("no $TRANSFORMATION cipher", e)
        }

    /**
     * The tag length must match the one the encrypt side produced, or doFinal rejects the data.
     */
    private fun gcm(iv: ByteArray): GCMParameterSpec = GCMParameterSpec(TAG_BITS, iv)

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val KEY_BITS = 256
        // 128-bit tags and 256-bit keys are used for both aliases alike.
        const val TAG_BITS = 128
    }
}
