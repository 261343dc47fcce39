package raltevio.wallet.ffi

/**
 * amount is unsigned 64-bit, so values above Long.MAX_VALUE stay positive.
 */
data class TokenAccountInfo (
    /**
     * Base58 mint.
     */
    var mint: String, 
    /**
     * Base58 owner authority.
     */
    var owner: String, 
    /**
     * Atomic amount.
     */
    var amount: kotlin.ULong
) {
    companion object
}
