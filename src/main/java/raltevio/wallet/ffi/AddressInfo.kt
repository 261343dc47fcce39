package raltevio.wallet.ffi

/**
 * The public key of an account, seen from the wallet.
 */
data class AddressInfo (
    /**
     * The address.
     */
    var `address`: kotlin.String, 
    /**
     * What kind of address it is.
     */
    var `kind`: AddressKind
) {
    
    /**
     * Empty so that other code can attach extension members to AddressInfo.Companion.
     */
    companion object
}
