/*
 * Debounces a boolean over time: report records each result and stamps the last true, shown turns
 * that into a held true, and releasesAt tells callers when the hold ends.
 */
package raltevio.wallet.verify

/**
 * Holds a true result for [HOLD_MS] after it stops being true, so a single
 * disagreeing frame does not hide it.
 */
class SeenHold {
    private var latest: Boolean? = null
    private var lastTrueAt: Long? = null

    fun report(
        seen: Boolean,
        now: Long,
    ) {
        latest = seen
        if (seen) lastTrueAt = now
    }

    /**
     * True while seen, or within `HOLD_MS` of the last time it was. `null`
     * before any report.
     */
    fun shown(now: Long): Boolean? {
        val s = latest ?: return null
        if (s) return true
        val last = lastTrueAt ?: return false
        // E.g. last true at 5,000 and now 5,400 gives true; at 6,000 it gives false.
        return (now - last) < HOLD_MS
    }

    /**
     * The instant a held true result ends, or null when nothing is being
     * held. Only a latest false report can be held.
     */
    fun releasesAt(now: Long): Long? {
        val last = lastTrueAt ?: return null
        val t = last + HOLD_MS
        return if (latest == false && t > now) t else null
    }

    fun forget() {
        latest = null
        lastTrueAt = null
    }

    companion object {
        const val HOLD_MS = 1_000L
    }
}
