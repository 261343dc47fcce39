package raltevio.wallet.net

/**
 * The ways a call to the platform backend can fail.
 *
 * Callers get one of these instead of interpreting an HTTP status code
 * themselves.
 */
sealed class ApiException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    /** A 2xx answer that is not the object the contract promises. */
    class Malformed(val path: String, cause: Throwable?) :
        ApiException("the backend's answer was not the expected JSON", cause)

    /**
     * The backend refused the request with a non-2xx status.
     *
     * [errorCode] and [detail] come from the error body, if it was a JSON
     * object; [reason] is read from its `metadata` object, which is kept as
     * [metadata].
     */
    class Rejected(
        val path: String,
        val status: Int,
        val errorCode: String?,
        val detail: String?,
        val reason: String? = null,
        val metadata: Map<String, Any>? = null,
    ) : ApiException("$path was refused with $status")

    /** The request failed at the transport level before an answer was read. */
    class Unreachable(val path: String, cause: Throwable?) :
        ApiException("could not reach the platform backend", cause)
}
