package raltevio.wallet.verify

import raltevio.wallet.net.ApiException

/**
 * The pure decisions of opening a check: how long to wait on each step, and what to call a failure
 * in a log line.
 */
object Startup {
    /**
     * How long one step may run before it is assumed to have hung, the reason reported for it, and
     * the problem shown to the user.
     */
    enum class Step(val reason: String, val millis: Long, val problem: VerifyController.Problem) {
        /** The camera delivering no frames. */
        CAMERA("camera_no_frames", 10_000L, VerifyController.Problem.CAMERA),

        /** Opening the session with the server. */
        OPEN("open_timeout", 45_000L, VerifyController.Problem.OFFLINE),

        /** The stream after it was opened. */
        STREAM("stream_timeout", 20_000L, VerifyController.Problem.OFFLINE),
    }

    /**
     * A short key for [failure]: the HTTP status for a rejection, "unreachable" when the server could
     * not be reached, otherwise the exception's simple class name.
     */
    fun describe(failure: Throwable?): String = when (failure) {
        // Null gives "unknown". An anonymous exception class has an empty simple name, so it is
        // reported as "error".
        null -> "unknown"
        is ApiException.Rejected -> "http_${failure.status}"
        is ApiException.Unreachable -> "unreachable"
        else -> failure.javaClass.simpleName.ifEmpty { "error" }
    }

    const val SESSION_KEY = "session_key"

    /** Names of the step that failed. */
    const val OPEN_FAILED = "open"
    const val STREAM_FAILED = "stream"
}
