package raltevio.wallet.ledger

/** Finds Ledgers, reuses an open connection to one, or connects to one that was found. */
interface LedgerDevices {

    /** Starts a scan that runs until the returned handle is closed. */
    fun discover(listener: DiscoveryListener): AutoCloseable

    /** The connection that is still open, if there is one. */
    fun openConnection(): LedgerConnection?

    /** Connects to [device]. */
    fun connect(device: FoundDevice): LedgerConnection

}
