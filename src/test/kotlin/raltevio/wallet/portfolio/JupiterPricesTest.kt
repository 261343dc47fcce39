/*
 * Checks that JupiterPrices.usdPrices reads the prices StandIns serves and returns only the mints
 * that have one.
 */
package raltevio.wallet.portfolio

import org.junit.Assert.assertEquals
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import stubs.server.StandIns

/** USD prices from the stand-in of Jupiter's price API at its fixed URL. */
class JupiterPricesTest {
    init {
        StandIns.start()
    }

    @Test
    fun pricedMintsComeBackAndOthersAreLeftOut() {
        val priced = StandIns.createMint(decimals = 6)
        val unpriced = StandIns.createMint(decimals = 6)
        StandIns.price(priced, 0.25)
        StandIns.price(Endpoints.WSOL_MINT, 140.0)
        val nowhere = SigningKey.generate().use { it.publicKey() }
        // The unpriced mint and an address that is no mint at all are left out rather than given
        // zero.
        val prices = JupiterPrices(UrlHttpTransport()).usdPrices(listOf(priced, unpriced, Endpoints.WSOL_MINT, nowhere))
        assertEquals(mapOf(priced to 0.25, Endpoints.WSOL_MINT to 140.0), prices)
    }
}
