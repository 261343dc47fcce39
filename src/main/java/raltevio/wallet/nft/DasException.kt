package raltevio.wallet.nft

import java.io.IOException

/**
 * NFT metadata couldn't be read from the index.
 */
class DasException(message: String, cause: Throwable? = null) : IOException(message, cause)
