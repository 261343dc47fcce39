package raltevio.wallet.identity

import raltevio.wallet.ffi.IdentityCard
import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.Reputation
import raltevio.wallet.ffi.VerifiedPass

/**
 * Everything the card can say about one identity, read at one moment.
 *
 * Every field but [key] and [fetchedAtSeconds] may be missing; whatever is
 * present is rendered.
 */
data class IdentitySnapshot(
    /** Which key this was read for. */
    val key: String,

    /** The identity's long-term address. */
    val identityAddress: String?,

    /** The identity card, or null when it could not be read. */
    val card: IdentityCard?,

    /** Reputation scores. Null when they could not be read. */
    val reputation: Reputation?,

    /** What the wallet itself has confirmed. */
    val verification: VerifiedPass?,

    /** How long a [verification] stays valid, in seconds. */
    val verificationValiditySeconds: Long?,

    /** Delay before a fast-tier rotation takes effect, in seconds. */
    val rotationFastDelaySeconds: Long?,

    /** When this snapshot was read, in seconds. */
    val fetchedAtSeconds: Long,
) {
    /** The pending rotation, if one is scheduled. Rides on the card when present. */
    val pendingRotation: PendingRotation?
        get() = card?.pending
}
