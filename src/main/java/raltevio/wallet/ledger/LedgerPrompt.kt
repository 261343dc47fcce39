package raltevio.wallet.ledger

/**
 * A step the owner has to take on the Ledger itself.
 */
enum class LedgerPrompt {

    /** The device has to be unlocked. */
    UNLOCK,

    /** The Solana app has to be opened on the device. */
    CONFIRM_OPEN_APP,
}
