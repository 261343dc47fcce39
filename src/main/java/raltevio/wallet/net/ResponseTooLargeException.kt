package raltevio.wallet.net

import java.io.IOException

/**
 * An answer that is larger than [maxBytes] bytes.
 */
class ResponseTooLargeException(val maxBytes: Int) : IOException(
    "the answer is larger than $maxBytes bytes",
)
