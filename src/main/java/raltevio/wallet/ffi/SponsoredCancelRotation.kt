/*
 * Pairs message bytes with signer signatures; data-class equality compares the array by identity.
 */
package raltevio.wallet.ffi

data class SponsoredCancelRotation (
    var `message`: kotlin.ByteArray,
    var `cosignatures`: List<SignerSignature>
) {
    companion object
}
