package raltevio.wallet.verify

/**
 * Frame pacing: decides when enough time has passed since the last frame.
 */
object FramePacing {

    /** "Never sent", leaving the first frame immediate whatever the clock origin. */
    const val NEVER = Long.MIN_VALUE

    /**
     * True when a frame taken at [t] is at least [interval] after [last]
     * ([NEVER] = never).
     */
    fun due(t: Long, last: Long, interval: Long): Boolean =
        last == NEVER || t - last >= interval
}
