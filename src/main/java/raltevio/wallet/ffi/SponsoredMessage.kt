/*
 * Holds message bytes plus a list of SignerSignature, with every field a mutable var.
 */
package raltevio.wallet.ffi

data class SponsoredMessage (
    var `message`: kotlin.ByteArray,
    var `cosignatures`: List<SignerSignature>
) {
    companion object
}
