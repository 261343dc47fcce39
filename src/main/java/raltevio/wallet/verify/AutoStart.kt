package raltevio.wallet.verify

/**
 * Decides when the capture screen should start on its own.
 *
 * Nothing starts before [readyAt] is known. From then on it starts either once [FALLBACK_MS] have
 * passed since then, or once the frame has been in view for [BEAT_MS], counted from the later of
 * the two times.
 */
object AutoStart {

    /** The per-observation decision the capture loop consults. */
    fun due(readyAt: Long?, framedSince: Long?, now: Long): Boolean {
        val settled = readyAt ?: return false
        if (now - settled >= FALLBACK_MS) return true
        val framed = framedSince ?: return false
        // Counting from the later time means a frame already in view when ready still waits
        // BEAT_MS, e.g. framed 100, ready 500, starts at 1100.
        return now - maxOf(framed, settled) >= BEAT_MS
    }

    /** How long the frame has to stay in view before starting. */
    const val BEAT_MS = 600L

    /** How long after becoming ready the start happens regardless of the frame. */
    const val FALLBACK_MS = 6000L
}
