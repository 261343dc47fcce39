package raltevio.wallet.account

/** Thrown when a username claim is refused because the handle is already held. */
class UsernameTaken(
    cause: Throwable? = null,
) : Exception("that username is taken", cause)
