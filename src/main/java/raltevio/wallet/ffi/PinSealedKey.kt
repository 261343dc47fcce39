package raltevio.wallet.ffi

/**
 * A PIN-sealed wrapping key together with the key it seals.
 */
public data class PinSealedKey (
    public var `pinSealedWrappingKey`: kotlin.ByteArray, 
    public var `sealedKey`: kotlin.ByteArray) {
    /**
     * ByteArray fields compare by reference in the generated equals and hashCode, so two records
     * with equal bytes are not equal; compare with contentEquals.
     */
    public companion object
}
