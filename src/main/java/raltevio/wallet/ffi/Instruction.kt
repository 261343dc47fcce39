package raltevio.wallet.ffi

/**
 * One instruction of a transaction: the program, the accounts it touches and its data.
 */
data class Instruction (
    var `programId`: kotlin.String, 
    var `accounts`: List<AccountMeta>, 
    var `data`: kotlin.ByteArray
) {
    companion object
}
