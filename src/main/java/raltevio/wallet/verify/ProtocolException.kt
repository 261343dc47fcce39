package raltevio.wallet.verify

/** Any protocol failure. */
class ProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
