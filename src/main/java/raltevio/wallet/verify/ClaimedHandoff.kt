package raltevio.wallet.verify

/**
 * A claimed browser handoff: the session it opened and its purpose.
 */
data class ClaimedHandoff(
    val session: OpenedSession,
    val purpose: HandoffPurpose,
)
