package raltevio.wallet.ffi

/**
 * amount is in atomic units: with decimals 6, an amount of 1500000 means 1.5 tokens.
 */
data class TokenTransfer (
    /**
     * The token program invoked.
     */
    var tokenProgramId: String, 
    /**
     * The source account debited.
     */
    var source: String, 
    /**
     * The mint of the transferred token.
     */
    var mint: String, 
    /**
     * The destination account credited.
     */
    var destination: String, 
    /**
     * The transfer's authority.
     */
    var authority: String, 
    /**
     * The atomic amount moved by this SPL instruction.
     */
    var amount: kotlin.ULong, 
    /**
     * The mint's decimals.
     */
    var decimals: kotlin.UByte
) {
    companion object
}
