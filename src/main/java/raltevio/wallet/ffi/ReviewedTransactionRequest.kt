package raltevio.wallet.ffi

/**
 * Everything the review surface renders to the operator about a reviewed
 * transaction.
 */
data class ReviewedTransactionRequest (
    /**
     * The compiled message bytes.
     */
    var `message`: kotlin.ByteArray, 
    /**
     * The recent blockhash field of the message.
     */
    var `recentBlockhash`: kotlin.String, 
    /**
     * `true` when `recentBlockhash` was replaced.
     */
    var `blockhashReplaced`: kotlin.Boolean, 
    /**
     * The fee payer.
     */
    var `feePayer`: kotlin.String, 
    /**
     * True when the wallet pays the fee.
     */
    var `walletPaysFee`: kotlin.Boolean, 
    /**
     * True when the wallet is writable.
     */
    var `walletWritable`: kotlin.Boolean, 
    /**
     * Other signers of the transaction.
     */
    var `cosigners`: List<kotlin.String>, 
    /**
     * True when any address-table lookup is used.
     */
    var `usesLookupTables`: kotlin.Boolean, 
    /**
     * Programs invoked by the reviewed instruction stream.
     */
    var `programs`: List<ProgramCall>, 
    /**
     * Every reviewed instruction in order.
     */
    var `actions`: List<RequestAction>, 
    /**
     * Priority fee, in lamports.
     */
    var `priorityFeeLamports`: kotlin.ULong
) {
    /**
     * Data class equality compares the message ByteArray by reference, so two requests holding
     * identical bytes are not equal. Every field is a var and can change after review.
     */
    companion object
}
