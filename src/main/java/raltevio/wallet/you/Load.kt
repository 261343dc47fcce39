package raltevio.wallet.you

/**
 * The state of an asynchronous load. "Not loaded yet" ([Idle], [Loading]) is kept
 * apart from a finished read ([Ready]) so an empty result is never confused with
 * a read that has not run.
 */
sealed interface Load<out T> {
    /** No read has run. */
    data object Idle : Load<Nothing>

    /** A read is in flight. */
    data object Loading : Load<Nothing>

    /** No device is bound, so there is nothing to read under. */
    data object NeedsDevice : Load<Nothing>

    /** The read needs a verified pass and there is none yet. */
    data object NeedsPass : Load<Nothing>

    /** The read finished with [value]. */
    data class Ready<T>(val value: T) : Load<T>

    /** The read failed; [reason] says why. */
    data class Failed(val reason: String) : Load<Nothing>
}
