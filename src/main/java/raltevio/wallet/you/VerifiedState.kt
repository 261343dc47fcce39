package raltevio.wallet.you

import kotlin.math.max

/**
 * How long a verified status has left: in days while a day or more remains,
 * in hours below that.
 */
sealed interface VerifiedState {
    data class Days(val days: Int) : VerifiedState
    data class Hours(val hours: Int) : VerifiedState
    data object Lapsed : VerifiedState

    companion object {
        private const val HOUR = 3600L
        private const val DAY = 24 * HOUR

        /**
         * expiresAt and now share one unit, seconds going by HOUR being 3600.
         */
        fun of(expiresAt: Long, now: Long): VerifiedState {
            val left = expiresAt - now
            // An expiry at or before now counts as lapsed, never as zero time left.
            if (left <= 0) return Lapsed
            // Whole days, truncated: 47 hours left gives Days(1).
            val days = left / DAY
            // Under a day, hours are rounded up and never shown as zero.
            return if (days >= 1) Days(days.toInt())
            else Hours(max(1L, (left + HOUR - 1) / HOUR).toInt())
        }
    }
}
