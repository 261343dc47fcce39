package raltevio.wallet.verify

import raltevio.wallet.net.ApiException

private const val SERVICE_UNAVAILABLE = 503

/**
 * Completing a live check, the one call that is retried: while the server answers 503 it is
 * asked again after each delay in [BACKOFF_MILLIS].
 */
object Settling {
    /** Milliseconds to wait after each 503 before asking again; one last attempt follows the final wait. */
    val BACKOFF_MILLIS: List<Long> = listOf(1000L, 2000L, 3000L, 4000L, 5000L, 5000L)

    /**
     * Complete, retrying on 503 and rethrowing any other rejection.
     *
     * The backoff is the policy and `sleep` is the mechanics, split so the schedule can be tested
     * without actually waiting. The outcome of the last attempt, 503 included, is returned or thrown as is.
     */
    fun complete(
        api: VerificationApi,
        opened: OpenedSession,
        session: String? = null,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): Completion {
        // Six waits mean at most seven calls and 20 s asleep in total (1 + 2 + 3 + 4 + 5 + 5).
        for (delay in BACKOFF_MILLIS) {
            try {
                return api.complete(opened.sessionId, opened.nonce, session)
            } catch (e: ApiException.Rejected) {
                // Only a 503 is retried. Any other status, or any exception that is not a
                // rejection, leaves at once.
                if (e.status != SERVICE_UNAVAILABLE) throw e
                sleep(delay)
            }
        }
        // This call is outside the try, so a final 503 reaches the caller as is.
        return api.complete(opened.sessionId, opened.nonce, session)
    }
}
