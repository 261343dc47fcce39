package raltevio.wallet.ffi

/**
 * An account a transaction will touch.
 */
data class AccountMeta (
    /**
     * The account's public key.
     */
    var `pubkey`: kotlin.String, 
    /**
     * Whether this account signs the transaction.
     */
    var `isSigner`: kotlin.Boolean, 
    /**
     * Whether this account is writable.
     */
    var `isWritable`: kotlin.Boolean
) {
    
    /**
     * Empty so that other code can attach extension members to AccountMeta.Companion.
     */
    companion object
}
