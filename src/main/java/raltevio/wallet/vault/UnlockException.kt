package raltevio.wallet.vault

/**
 * Everything [Vault.store], [Vault.unlockWithPin] and [Vault.unlockWithBiometric] can say back.
 */
sealed class UnlockException(message: String, cause: Throwable? = null) : Exception(message, cause) {

    /** There is no sealed key to open. */
    class NotSetUp : UnlockException("no key is stored on this phone")

    /**
     * A sealed key is already present, or another wallet holds one on this device.
     *
     * A second [Vault.store] is refused rather than replacing the stored key.
     */
    class AlreadySetUp : UnlockException("this install already holds a key")

    /** Shorter than the minimum the sealing library accepts. */
    class PinTooShort(val minimum: Int) : UnlockException("a PIN is at least $minimum characters")

    /**
     * Thrown before the PIN is checked, so an attempt during a lockout never adds a failure.
     */
    class LockedOut(val remainingMillis: Long) : UnlockException("locked for another ${remainingMillis}ms")

    /**
     * failures counts this attempt as well. lockoutMillis is the wait that now applies before the
     * next PIN is accepted.
     */
    class WrongPin(val failures: Int, val lockoutMillis: Long, cause: Throwable?) :
        UnlockException("wrong PIN ($failures in a row)", cause)

    /** A new fingerprint has been enrolled since fingerprint unlock was turned on. */
    class BiometricInvalidated(cause: Throwable?) :
        UnlockException("a new biometric enrolment invalidated the key", cause)

    /**
     * The stored record has no biometric slot, so there is nothing for a cipher to open.
     */
    class BiometricNotEnabled : UnlockException("fingerprint unlock is not on")

    /** Stored state this build cannot read, or a Keystore that has lost its key. */
    class Damaged(message: String, cause: Throwable?) : UnlockException(message, cause)
}
