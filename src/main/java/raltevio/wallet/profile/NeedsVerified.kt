package raltevio.wallet.profile

/** The caller holds no current Verified pass, which the server reports as a 403. */
class NeedsVerified(cause: Throwable? = null) : Exception("a current Verified pass is needed", cause)
