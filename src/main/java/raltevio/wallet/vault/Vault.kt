package raltevio.wallet.vault

import java.security.GeneralSecurityException
import java.security.SecureRandom

import javax.crypto.Cipher

import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.PinException
import raltevio.wallet.ffi.PinSealedKey
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.defaultPinCost
import raltevio.wallet.ffi.openKeyUnderPin
import raltevio.wallet.ffi.sealKeyUnderPin

/**
 * The key at rest.
 *
 * Sealing runs `sealKeyUnderPin`, wraps the PIN-sealed wrapping key with
 * `deviceKeys.wrapWithDeviceKey`, and writes the [VaultRecord]. Opening reverses it.
 *
 * [store] takes a finished [SigningKey] from the caller.
 */
class Vault(
    private val storage: VaultStorage,
    private val deviceKeys: DeviceKeys,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val random: SecureRandom = SecureRandom(),
    /**
     * Whether **another wallet** already holds a key on this device; when it does,
     * [store] refuses.
     */
    private val boundElsewhere: () -> Boolean = { false },
) {
    /** Whether a sealed key is present, and whether fingerprint unlock is configured. */
    sealed interface Status {
        data object Empty : Status
        data class Ready(val biometricEnabled: Boolean) : Status
    }

    fun status(): Status = storage.readVault()?.let { Status.Ready(it.biometric != null) } ?: Status.Empty

    fun lockoutRemainingMillis(): Long = Backoff.remainingLockMillis(storage.readAttempts(), now())

    /**
     * Seal [key] under [pin], and optionally enable fingerprint unlock onto [biometricCipher]'s
     * key. Refuses when a key is already stored here or another wallet holds one.
     */
    fun store(key: SigningKey, pin: String, biometricCipher: Cipher?) {
        // Checked before any salt or sealing, so an existing key is never overwritten.
        if (storage.readVault() != null || boundElsewhere()) throw UnlockException.AlreadySetUp()
        val cost = defaultPinCost()
        // Each store draws a fresh random salt, which is kept in the record for opening.
        val salt = ByteArray(PIN_SALT_BYTES).also(random::nextBytes)
        val sealed = try {
            sealKeyUnderPin(key, pin, salt, cost)
        } catch (refused: PinException.TooShort) {
            throw UnlockException.PinTooShort(refused.minimum.toInt())
        }
        storage.writeVault(
            VaultRecord(
                pinSalt = salt,
                pinCost = cost,
                pinWrapped = deviceKeys.wrapWithDeviceKey(sealed.pinSealedWrappingKey),
                pinSealedKey = sealed.sealedKey,
                biometric = biometricCipher?.let { biometricSlot(key, it) },
            ),
        )
        // A newly stored key starts with no failures and no lockout.
        storage.writeAttempts(AttemptLog.clean(now()))
    }

    /**
     * Open with the PIN. Each attempt counts against the lockout schedule until it succeeds.
     */
    fun unlockWithPin(pin: String): SigningKey {
        // Reached only after openWithPin returns, so a wrong PIN keeps the count it saved.
        val key = openWithPin(requireRecord(), pin)
        storage.writeAttempts(AttemptLog.clean(now()))
        return key
    }

    /**
     * A CryptoObject cipher for the biometric prompt.
     *
     * The cipher is initialised but not yet used: its key only decrypts once the prompt
     * has authenticated. If a finger has been enrolled since it was turned on, that key
     * is gone, and fingerprint unlock is turned off here.
     */
    fun biometricUnlockCipher(): Cipher {
        val slot = requireRecord().biometric ?: throw UnlockException.BiometricNotEnabled()
        return try {
            deviceKeys.biometricDecryptCipher(slot.wrapped.iv)
        } catch (invalidated: DeviceKeyException.BiometricKeyInvalidated) {
            // Removing the slot makes status() report fingerprint unlock as off, and later calls
            // throw BiometricNotEnabled.
            disableBiometric()
            throw UnlockException.BiometricInvalidated(invalidated)
        }
    }

    /**
     * Open with a fingerprint the platform has just authenticated.
     */
    fun unlockWithBiometric(cipher: Cipher): SigningKey {
        val slot = requireRecord().biometric ?: throw UnlockException.BiometricNotEnabled()
        val biometricKey = try {
            cipher.doFinal(slot.wrapped.ciphertext)
        } catch (failed: GeneralSecurityException) {
            throw UnlockException.Damaged("the biometric wrap did not open", failed)
        }
        return try {
            SigningKey.unseal(slot.sealedKey, biometricKey)
        } catch (corrupt: KeyException) {
            throw UnlockException.Damaged("the stored key did not open under its own wrapping key", corrupt)
        } finally {
            // The biometric key is zeroed whether unsealing succeeds or throws. The `also` after
            // it runs only on success.
            biometricKey.fill(0)
        }.also { storage.writeAttempts(AttemptLog.clean(now())) }
    }

    /**
     * Turn fingerprint unlock on. The PIN is required.
     */
    fun enableBiometric(pin: String, biometricCipher: Cipher) {
        val record = requireRecord()
        // Open the PIN slot first, so a wrong PIN cannot add a second way in.
        openWithPin(record, pin).use { key ->
            storage.writeVault(record.withBiometric(biometricSlot(key, biometricCipher)))
        }
        // Enabling counts as a successful PIN entry and clears the failures.
        storage.writeAttempts(AttemptLog.clean(now()))
    }

    /**
     * A fresh encrypt-mode cipher for enrolling the biometric key.
     */
    fun newBiometricEnrolmentCipher(): Cipher = deviceKeys.newBiometricEncryptCipher()

    /** Turn fingerprint unlock off, and delete its Keystore key. */
    fun disableBiometric() {
        // With no record, only the Keystore key is deleted.
        storage.readVault()?.let { storage.writeVault(it.withBiometric(null)) }
        deviceKeys.deleteBiometricKey()
    }

    private fun requireRecord(): VaultRecord =
        storage.readVault() ?: throw UnlockException.NotSetUp()

    private fun openWithPin(record: VaultRecord, pin: String): SigningKey {
        // The lockout is checked before the counter moves, so a refused attempt adds no failure.
        val left = lockoutRemainingMillis()
        if (left > 0) throw UnlockException.LockedOut(left)

        // The failure is saved before the PIN is tried, so an attempt cut short by a crash or kill
        // still counts. Only success writes a clean log. Example: with 2 earlier failures, this
        // attempt is saved as 3.
        val failures = storage.readAttempts().failures + 1
        val failedAt = now()
        storage.writeAttempts(AttemptLog(failures, failedAt + Backoff.lockoutAfter(failures), failedAt))

        val pinWrappingKey = try {
            deviceKeys.unwrapWithDeviceKey(record.pinWrapped)
        } catch (keystore: DeviceKeyException) {
            // The failure saved above stays counted even though the PIN was never checked.
            throw UnlockException.Damaged("this phone's Keystore no longer holds the device key", keystore)
        }
        return try {
            openKeyUnderPin(
                PinSealedKey(sealedKey = record.pinSealedKey, pinSealedWrappingKey = pinWrappingKey),
                pin, record.pinSalt, record.pinCost,
            )
        } catch (wrong: PinException.WrongPin) {
            throw UnlockException.WrongPin(failures, Backoff.lockoutAfter(failures), wrong)
        } catch (short: PinException.TooShort) {
            // A PIN too short to be the stored one is simply a wrong PIN.
            throw UnlockException.WrongPin(failures, Backoff.lockoutAfter(failures), short)
        } catch (corrupt: PinException) {
            throw UnlockException.Damaged("the stored key is not one this build can open", corrupt)
        }
    }

    private fun biometricSlot(key: SigningKey, cipher: Cipher): BiometricSlot {
        // Each slot gets its own random 32-byte key, separate from the PIN wrapping key.
        val biometricKey = ByteArray(WRAPPING_KEY_BYTES).also(random::nextBytes)
        return try {
            BiometricSlot(
                sealedKey = key.seal(biometricKey),
                wrapped = WrappedSecret(iv = cipher.iv, ciphertext = cipher.doFinal(biometricKey)),
            )
        } catch (failed: GeneralSecurityException) {
            throw UnlockException.Damaged("the biometric key would not encrypt", failed)
        } finally {
            // Zeroed whether sealing succeeds or throws.
            biometricKey.fill(0)
        }
    }

    companion object {
        const val PIN_SALT_BYTES = 16
        const val WRAPPING_KEY_BYTES = 32
    }
}
