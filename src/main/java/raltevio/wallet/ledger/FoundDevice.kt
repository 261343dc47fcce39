package raltevio.wallet.ledger

/**
 * What was found when a Ledger is looked for, held without the radio that found it.
 */
data class FoundDevice(
    val id: String,
    val name: String,
    val model: String,
    val overUsb: Boolean,
)
