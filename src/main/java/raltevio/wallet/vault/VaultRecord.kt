package raltevio.wallet.vault

import raltevio.wallet.ffi.PinCost

/**
 * The stored key: the PIN slot (salt, cost, device-wrapped PIN wrapping key and the sealed key)
 * and, when fingerprint unlock is on, the [biometric] slot.
 */
class VaultRecord(
    val pinSalt: ByteArray,
    val pinCost: PinCost,
    val pinWrapped: WrappedSecret,
    val pinSealedKey: ByteArray,
    val biometric: BiometricSlot?,
) {
    /** The same record with the biometric slot replaced; null turns fingerprint unlock off. */
    fun withBiometric(slot: BiometricSlot?): VaultRecord =
        VaultRecord(pinSalt, pinCost, pinWrapped, pinSealedKey, slot)

    /** Only the sizes are printed, never the bytes. */
    override fun toString(): String = "VaultRecord(${pinSealedKey.size} bytes, biometric=${biometric != null})"
}
