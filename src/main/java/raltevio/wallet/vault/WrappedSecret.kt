package raltevio.wallet.vault

/**
 * Bytes encrypted under a device key: the GCM [iv] and the [ciphertext] with its tag.
 */
class WrappedSecret(val iv: ByteArray, val ciphertext: ByteArray) {
    /** Compared by content, as the arrays would otherwise compare by reference. */
    override fun equals(other: Any?): Boolean =
        other is WrappedSecret && iv.contentEquals(other.iv) && ciphertext.contentEquals(other.ciphertext)

    override fun hashCode(): Int = iv.contentHashCode() * 31 + ciphertext.contentHashCode()

    /** Only the sizes are printed, never the bytes. */
    override fun toString(): String = "WrappedSecret(${iv.size}+${ciphertext.size} bytes)"
}
