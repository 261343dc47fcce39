package raltevio.wallet.ffi

/**
 * What a web page's transaction would do, read before the wallet signs it: the message, who pays
 * and who must still sign, the programs it calls, the actions found in it and its priority fee.
 */
data class PageTransactionReview (
    var `message`: kotlin.ByteArray, 
    var `legacy`: kotlin.Boolean, 
    var `recentBlockhash`: kotlin.String, 
    var `feePayer`: kotlin.String, 
    var `walletPaysFee`: kotlin.Boolean, 
    var `walletWritable`: kotlin.Boolean, 
    var `cosigners`: List<kotlin.String>, 
    var `awaiting`: List<kotlin.String>, 
    var `usesLookupTables`: kotlin.Boolean, 
    var `programs`: List<ProgramCall>, 
    var `actions`: List<RequestAction>, 
    var `priorityFeeLamports`: kotlin.ULong
) {
    companion object
}
