package raltevio.wallet.ffi

/**
 * A signing key sealed under a password's export key, with the parameters that opening it needs.
 */
data class SealedEnvelope (
    var `blob`: kotlin.String, 
    var `wrap`: kotlin.String, 
    var `kdf`: KdfParams, 
    var `envelopeVersion`: kotlin.UInt
) {
    companion object
}
