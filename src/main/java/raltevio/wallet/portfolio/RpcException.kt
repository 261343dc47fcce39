package raltevio.wallet.portfolio

import java.io.IOException

/**
 * The Solana RPC node could not be reached, answered without a result, or answered with a JSON-RPC
 * error. Every reason goes through here so the caller has exactly one type to catch.
 */
open class RpcException(message: String, cause: Throwable? = null) : IOException(message, cause)
