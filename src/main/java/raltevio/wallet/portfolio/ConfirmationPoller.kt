package raltevio.wallet.portfolio

import java.io.IOException

/**
 * Polls [await]'s `read` until the transaction settles or the polls run out.
 *
 * [await] returns the settled [SignatureStatus] (succeeded or errored), or null when the polls run out while the
 * signature is still unseen or unsettled.
 */
class ConfirmationPoller(
    private val polls: Int = POLLS,
    private val intervalMillis: Long = INTERVAL_MILLIS,
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    fun await(signature: String, read: (String) -> SignatureStatus?): SignatureStatus? {
        repeat(polls) { attempt ->
            // A failed read counts as "not settled yet" and the next poll tries again.
            val status = try {
                read(signature)
            } catch (e: IOException) {
                null
            }
            if (status != null && settled(status)) return status
            // There is no sleep after the last poll, so with the defaults the wait is at most 19 ×
            // 1.5 s = 28.5 s plus read time.
            if (attempt < polls - 1) sleep(intervalMillis)
        }
        return null
    }

    companion object {
        const val POLLS = 20
        const val INTERVAL_MILLIS = 1_500L

        /**
         * A status that has neither succeeded nor carries an error is still pending and keeps the
         * polling going.
         */
        fun settled(status: SignatureStatus): Boolean = status.succeeded || status.error != null
    }
}
