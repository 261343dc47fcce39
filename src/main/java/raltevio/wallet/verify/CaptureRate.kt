package raltevio.wallet.verify

/**
 * The capture cadence: a pure decision over the frame-rate ranges a camera serves, kept apart
 * from the camera driving code so it is plain, testable arithmetic.
 *
 * Only ranges whose ceiling is [MAX_FPS] are considered. Among those, the lowest floor at or above
 * [PREFERRED_MIN_FPS] wins; failing that, the highest floor at or above [LOWEST_MIN_FPS]; failing
 * both, [FALLBACK].
 */
object CaptureRate {
    /** The preferred lowest floor for a chosen range. */
    const val PREFERRED_MIN_FPS = 24

    /** The lowest floor a chosen range may have before [FALLBACK] is used. */
    const val LOWEST_MIN_FPS = 20

    /** Subtracted from the frame period in [interval], so pacing errs towards being early. */
    const val PACING_SLACK_NS = 5_000_000L

    /** The ceiling every considered range must have. */
    const val MAX_FPS = 30

    /** The range used when no served range qualifies. */
    val FALLBACK = 15..MAX_FPS

    /**
     * Among the ranges of [available] with ceiling [MAX_FPS]: the lowest floor that is at least
     * [PREFERRED_MIN_FPS], else the highest floor that is at least [LOWEST_MIN_FPS], else [FALLBACK].
     */
    fun choose(available: List<IntRange>): IntRange {
        // Ranges that cannot reach MAX_FPS are dropped, so an empty list, or one with no range at
        // the ceiling, always yields FALLBACK.
        val atCeiling = available.filter { it.last == MAX_FPS }
        // For example, served 15..30, 24..30 and 30..30 give 24..30, while served 20..30 and
        // 22..30 give 22..30.
        return atCeiling.filter { it.first >= PREFERRED_MIN_FPS }.minByOrNull { it.first }
            ?: atCeiling.filter { it.first >= LOWEST_MIN_FPS }.maxByOrNull { it.first }
            ?: FALLBACK
    }

    /** The pacing interval for [maxFps]: the truncated frame period less [PACING_SLACK_NS]. */
    fun interval(maxFps: Int): Long = 1_000_000_000L / maxFps - PACING_SLACK_NS

    /**
     * The rate described by [count] frames spanning [spanNs] nanoseconds, rounded and clamped to
     * 1..[range]'s ceiling. Falls back to the ceiling when there are fewer than two frames or the
     * span is not positive.
     */
    fun announced(count: Int, spanNs: Long, range: IntRange): Int {
        // One frame or a non-positive span gives no measurable gap.
        if (count >= 2 && spanNs > 0L) {
            // N frames span N-1 gaps, so 31 frames over 1e9 ns give 30, and 12 frames over 5e8 ns
            // give 22.
            return Math.round((count - 1) * 1e9 / spanNs).toInt().coerceIn(1, range.last)
        }
        return range.last
    }
}
