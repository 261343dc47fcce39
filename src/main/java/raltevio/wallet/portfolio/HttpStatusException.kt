package raltevio.wallet.portfolio

import java.io.IOException

/** Thrown when an HTTP request answers with an error status. */
internal class HttpStatusException(val status: Int, message: String) : IOException(message)
