package raltevio.wallet.ffi

/**
 * Key-derivation parameters: algorithm, salt, info and version.
 */
data class KdfParams (
    var `alg`: kotlin.String,
    var `salt`: kotlin.String,
    var `info`: kotlin.String,
    var `version`: kotlin.UInt
) {
    /**
     * An empty companion lets extensions attach static members to this type.
     */
    companion object
}
