/*
 * Carries message bytes and cosignatures along with an identity string, a createsIdentity flag and
 * an unsigned 64-bit feeBonn.
 */
package raltevio.wallet.ffi

data class SponsoredVerifiedPass (
    var `message`: kotlin.ByteArray,
    var `cosignatures`: List<SignerSignature>,
    var `identity`: kotlin.String,
    var `createsIdentity`: kotlin.Boolean,
    var `feeBonn`: kotlin.ULong
) {
    companion object
}
