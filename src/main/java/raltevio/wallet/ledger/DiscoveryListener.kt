package raltevio.wallet.ledger

/** Hands a discovery what it finds, and says when it stops. */
interface DiscoveryListener {
    fun onDevices(devices: List<FoundDevice>)
    /**
     * A null problem means the scan stopped without a failure.
     */
    fun onEnded(problem: LedgerProblem?)
}
