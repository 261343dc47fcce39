package raltevio.wallet.ffi

/**
 * An identity card as the vault program holds it: the authority, any extra authorities, the
 * layout version and the key rotation under way, if any.
 */
data class IdentityCard (
    var `authority`: kotlin.String, 
    var `extraAuthorities`: List<kotlin.String>, 
    var `version`: kotlin.UByte, 
    var `pending`: PendingRotation?
) {
    companion object
}
