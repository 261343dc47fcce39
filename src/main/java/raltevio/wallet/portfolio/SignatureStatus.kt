package raltevio.wallet.portfolio

/**
 * Where a broadcast transaction stands, as `getSignatureStatuses` reports it.
 *
 * @property confirmationStatus the node's confirmation status, e.g. "processed", "confirmed",
 *   "finalized".
 * @property error the `err` field as text, or null. Non-null means the transaction landed and
 *   failed.
 */
class SignatureStatus(
    val confirmationStatus: String,
    val error: String?,
) {
    /** Landed and executed without error. */
    val succeeded: Boolean
        get() = error == null && (confirmationStatus == "confirmed" || confirmationStatus == "finalized")
}
