package raltevio.wallet.ffi

/**
 * A signature and the address that made it.
 */
data class SignerSignature (
    var `signer`: kotlin.String, 
    var `signature`: kotlin.ByteArray
) {
    companion object
}
