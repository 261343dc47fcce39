package raltevio.wallet.ffi

/**
 * Terms of one swap route.
 */
data class SwapTerms (
    /**
     * Who authorized the input.
     */
    var authority: String, 
    /**
     * Who pays the transaction fee.
     */
    var feePayer: String, 
    /**
     * The mint swapped from.
     */
    var inputMint: String, 
    /**
     * The input amount.
     */
    var inAmount: kotlin.ULong, 
    /**
     * The quote's expected output amount.
     */
    var quotedOutAmount: kotlin.ULong, 
    /**
     * The slippage tolerance, in bps.
     */
    var maxSlippageBps: kotlin.UShort, 
    /**
     * The priority-fee cap, in lamports.
     */
    var maxPriorityFeeLamports: kotlin.ULong, 
    /**
     * Lamports of WSOL repaid.
     */
    var wsolRepaymentLamports: kotlin.ULong, 
    /**
     * The vault program's address.
     */
    var vaultProgramId: String
) {
    /**
     * Left empty so extension functions can be declared on SwapTerms.Companion; the data class's
     * equals and hashCode compare all nine fields.
     */
    companion object
}
