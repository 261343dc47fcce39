package raltevio.wallet.verify

import java.util.Locale

/**
 * Counts frames against their camera-capture timestamps so a HUD line can report
 * throughput and span.
 *
 * Starts, frames and the summary may come from different threads, so all access
 * is synchronized.
 */
class FrameTally {
    private var counting = false
    private var count = 0
    private var first = 0L
    private var last = 0L

    @Synchronized
    fun start() {
        counting = true
        // `first` is not cleared here; the first add after start overwrites it because count is 0.
        count = 0
    }

    @Synchronized
    fun stop() {
        counting = false
        // Zeroing count makes summary return null until a new start.
        count = 0
    }

    /** One frame's camera-capture timestamp (ns). Ignored while not counting. */
    @Synchronized
    fun add(tCaptureNs: Long) {
        if (!counting) return
        if (count == 0) first = tCaptureNs
        last = tCaptureNs
        count++
    }

    /**
     * The "frames N ..." HUD line, or null when nothing is counted. [dropped] is
     * the number of frames handed to the uplink but not sent (handed − sent).
     */
    @Synchronized
    fun summary(dropped: Int): String? {
        if (count == 0) return null
        // Worked example: 31 handed, 1 dropped, 1 s span gives 30 sent and 29 intervals, so 29.0
        // fps.
        val sent = count - dropped
        val spanNs = last - first
        // The span comes from all handed frames, so the rate is only as good as the drop count.
        val fps = if (spanNs <= 0 || sent <= 1) "n/a"
        else "%.1f".format(Locale.ROOT, (sent - 1) * 1_000_000_000.0 / spanNs)
        return "frames $sent sent of $count handed ($dropped dropped by the uplink), " +
            "span ${spanNs / 1_000_000} ms, $fps fps"
    }
}
