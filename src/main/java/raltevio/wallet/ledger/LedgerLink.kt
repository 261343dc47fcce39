package raltevio.wallet.ledger

/**
 * What the wallet uses to reach its Ledger.
 */
fun interface LedgerLink {

    /** Reaches the Ledger and brings its Solana application to the front. */
    fun ready(): SolanaApp

}
