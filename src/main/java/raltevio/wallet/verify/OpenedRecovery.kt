package raltevio.wallet.verify

/**
 * What the backend answered on opening a recovery.
 */
data class OpenedRecovery(
    val rotationTx: String,
    val heldBy: String,
    val identityAddress: String,
)
