package raltevio.wallet.verify

/**
 * The colours the screen has shown, timestamped.
 *
 * A ring buffer, so a flash can be located against what was displayed when it was captured
 * rather than against whatever is on the screen by the time the comparison runs.
 */
class DisplayTimeline(private val capacity: Int = 64) {

    private var count = 0
    private var head = 0

    private val times = LongArray(capacity)
    private val colours = arrayOfNulls<Rgb>(capacity)

    @Synchronized
    fun record(atNs: Long, rgb: Rgb?) {
        times[head] = atNs
        colours[head] = rgb
        // Wraps when full: with capacity 64, the 65th record overwrites the oldest.
        head = (head + 1) % capacity
        if (count < capacity) count++
    }

    /** The latest colour recorded at or before this instant, or null if there is none. */
    @Synchronized
    fun at(atNs: Long): Rgb? {
        var best: Rgb? = null
        var bestTime = Long.MIN_VALUE

        // Once wrapped, slots are not in time order, so every filled slot is scanned.
        for (index in 0 until count) {
            val time = times[index]
            if (time <= atNs && time >= bestTime) {
                bestTime = time
                best = colours[index]
            }
        }

        return best
    }

    @Synchronized
    fun clear() {
        // Old entries stay in the arrays but count hides them.
        count = 0
        head = 0
    }
}
