package raltevio.wallet.ffi

/**
 * A transaction to be compiled into a message: fee payer, blockhash, instructions and the lookup
 * tables it may draw accounts from.
 */
data class UnsignedTransaction (
    var `payer`: kotlin.String, 
    var `recentBlockhash`: kotlin.String, 
    var `instructions`: List<Instruction>, 
    var `lookupTables`: List<LookupTable>
) {
    companion object
}
