/*
 * Maps a push kind string to the string resource used as its notification title. It also defines
 * which kinds count as urgent. Any kind not listed falls back to kind_unknown, so an unfamiliar
 * kind still gets a title.
 */
package raltevio.wallet.push

import androidx.annotation.StringRes
import raltevio.wallet.R

object PushKinds {
    /**
     * Membership is checked by exact string match against payload kinds. Both urgent kinds also
     * have their own titles below.
     */
    val URGENT = setOf("rotation_pending", "group_dead_warning")

    /**
     * Matching is exact and case-sensitive, so a kind differing only in case gets the unknown
     * title.
     */
    @StringRes
    fun title(kind: String): Int =
        when (kind) {
            "reply" -> R.string.kind_reply
            "mention" -> R.string.kind_mention
            "quote" -> R.string.kind_quote
            "mute_count" -> R.string.kind_mute_count
            "follow" -> R.string.kind_follow
            "follower" -> R.string.kind_follower
            "rotation_pending" -> R.string.kind_rotation_pending
            "group_invited" -> R.string.kind_group_invited
            "group_dead_warning" -> R.string.kind_group_dead_warning
            "tick" -> R.string.kind_tick
            "submitted" -> R.string.kind_submitted
            "security_accepted" -> R.string.kind_security_accepted
            "security_rejected" -> R.string.kind_security_rejected
            "security_reviewed" -> R.string.kind_security_reviewed
            "accepted" -> R.string.kind_accepted
            "rejected" -> R.string.kind_rejected
            "expired" -> R.string.kind_expired
            "listed" -> R.string.kind_listed
            "audit_opened" -> R.string.kind_audit_opened
            "audit_resolved" -> R.string.kind_audit_resolved
            "settled" -> R.string.kind_settled
            "requeued" -> R.string.kind_requeued
            "jury_verdict" -> R.string.kind_jury_verdict
            "appealed" -> R.string.kind_appealed
            "ruling_final" -> R.string.kind_ruling_final
            else -> R.string.kind_unknown
        }
}
