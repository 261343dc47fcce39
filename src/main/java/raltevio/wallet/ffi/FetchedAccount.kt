package raltevio.wallet.ffi

/**
 * An account as read from the chain: its data and the program that owns it.
 */
data class FetchedAccount (
    var `data`: kotlin.ByteArray, 
    var `owner`: kotlin.String
) {
    companion object
}
