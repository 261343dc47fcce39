package raltevio.wallet.vault

/**
 * The biometric unlock slot: a [WrappedSecret] together with the sealed key bytes that belong to it.
 */
class BiometricSlot(val wrapped: WrappedSecret, val sealedKey: ByteArray) {
    /**
     * A ByteArray compares by reference by default, so the key bytes are compared by content.
     */
    override fun equals(other: Any?): Boolean =
        other is BiometricSlot && wrapped == other.wrapped && sealedKey.contentEquals(other.sealedKey)

    override fun hashCode(): Int {
        var h = wrapped.hashCode()
        h = h * 31 + sealedKey.contentHashCode()
        return h
    }

    /**
     * Only the length is printed, never the sealed bytes.
     */
    override fun toString(): String = "BiometricSlot(${sealedKey.size} bytes)"
}
