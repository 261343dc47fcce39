/*
 * Holds a wrapped data-encryption key string paired with its KDF parameters.
 */
package raltevio.wallet.ffi

data class WrappedDek(
    var wrap: String,
    var kdf: KdfParams,
) {
    companion object
}
