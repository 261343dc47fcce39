package raltevio.wallet.portfolio

import java.io.IOException
import org.json.JSONException
import raltevio.wallet.ffi.DerivationException
import raltevio.wallet.ffi.PortfolioException

/**
 * The read side the whole-portfolio loader depends on.
 *
 * The method takes the wallet's holders as an argument rather than holding them.
 */
fun interface PortfolioSource {
    /**
     * Draw the portfolio off the network. Blocking.
     */
    @Throws(IOException::class, JSONException::class, DerivationException::class, PortfolioException::class)
    fun load(holders: Holders): PortfolioSnapshot
}
