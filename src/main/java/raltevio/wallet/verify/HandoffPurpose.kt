package raltevio.wallet.verify

/**
 * Why the holder has arrived through a handoff, and the username and identity it
 * targets, if any.
 */
data class HandoffPurpose(
    val purpose: Purpose,
    val targetUsername: String?,
    val targetIdentity: String?,
)
