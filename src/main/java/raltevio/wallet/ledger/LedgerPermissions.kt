package raltevio.wallet.ledger

/**
 * Checks for and asks for the runtime permissions a Ledger scan needs.
 */
interface LedgerPermissions {

    /**
     * Only checks. Asking is left to request.
     */
    fun granted(): Boolean

    /**
     * Puts the question to the person and reports whether the permissions are now granted.
     */
    fun request(onResult: (Boolean) -> Unit)

}
