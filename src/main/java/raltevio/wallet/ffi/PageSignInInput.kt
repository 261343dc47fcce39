/*
 * Holds sign-in fields, all nullable, including version, chain, request id and a resource list;
 * unlike PageSignIn it has no text field.
 */
package raltevio.wallet.ffi

data class PageSignInInput (
    var domain: String?,
    var address: String?,
    var statement: String?,
    var uri: String?,
    var version: String?,
    var chainId: String?,
    var nonce: String?,
    var issuedAt: String?,
    var expirationTime: String?,
    var notBefore: String?,
    var requestId: String?,
    var resources: List<String>?
) {
    companion object
}
