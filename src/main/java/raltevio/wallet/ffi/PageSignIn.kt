/*
 * Holds a sign-in message's full text, its required domain and address, and optional statement,
 * uri, nonce and time fields.
 */
package raltevio.wallet.ffi

data class PageSignIn (
    var text: String,
    var domain: String,
    var address: String,
    var statement: String?,
    var uri: String?,
    var nonce: String?,
    var issuedAt: String?,
    var expirationTime: String?
) {
    companion object
}
