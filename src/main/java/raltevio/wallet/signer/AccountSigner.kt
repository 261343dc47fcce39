package raltevio.wallet.signer

/** Everything that can sign for a wallet: transactions and text alike. */
interface AccountSigner : TransactionSigner, TextSigner {
    /**
     * Redeclared so that one address and one hardware flag serve both parent interfaces.
     */
    override val address: String

    /** Whether each signature is made on a separate device. */
    override val hardware: Boolean
}
