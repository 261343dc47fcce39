package raltevio.wallet.ffi

/**
 * Wire size of a transaction, its number of signers, the size limit, and
 * whether the transaction fits within that limit.
 */
data class TransactionSize (
    var `wireSize`: kotlin.UInt, 
    var `signers`: kotlin.UInt, 
    var `limit`: kotlin.UInt, 
    var `fits`: kotlin.Boolean
) {
    

    /**
     * Empty companion object lets other files attach extension functions to the type.
     */
    companion object
}
