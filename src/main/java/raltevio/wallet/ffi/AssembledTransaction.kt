package raltevio.wallet.ffi

/**
 * A transaction ready to sign, with the keys whose signatures it still needs.
 */
data class AssembledTransaction (
    /**
     * The raw transaction.
     */
    var `transaction`: kotlin.ByteArray, 
    /**
     * The keys whose signatures are still needed.
     */
    var `missingSigners`: List<kotlin.String>
) {
    
    /**
     * The generated equals and hashCode compare the transaction array by reference, not by
     * content.
     */
    companion object
}
