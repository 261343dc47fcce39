package raltevio.wallet.verify

/**
 * What the server returned for a verification: the session, the stream to
 * answer on, and its nonce.
 */
data class OpenedSession(
    val sessionId: String,
    val streamUrl: String,
    val expiresAt: String,
    val nonce: String,
    /** Present only on the signup flow. */
    val signupId: String? = null,
)
