package raltevio.wallet.verify

import java.io.IOException

/**
 * The pass does not read as the transaction it was quoted for.
 */
class NotTheTransaction(message: String, cause: Throwable? = null) : IOException(message, cause)
