package raltevio.wallet.ledger

/**
 * One live connection to a device.
 */
interface LedgerConnection : ApduTransport {
    /** The device the connection is with. */
    val device: FoundDevice

    /**
     * Switches the device to its Solana application, passing any prompt the device shows to
     * [onPrompt].
     */
    fun openSolanaApp(onPrompt: (LedgerPrompt) -> Unit)
}
