package raltevio.wallet.portfolio

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches live **USD** price per mint from Jupiter v3 (`lite-api.jup.ag/price/v3`). Returns only the mints Jupiter
 * actually priced; a mint it cannot price is **absent** from the result map.
 */
class JupiterPrices(
    private val transport: HttpTransport,
    private val baseUrl: String = Endpoints.JUPITER_PRICE_URL,
) {
    /**
     * Prices [mints] in USD, [BATCH_SIZE] ids per request. Any HTTP failure throws
     * (e.g. [IOException]); an unparsable response throws.
     */
    @Throws(IOException::class)
    fun usdPrices(mints: Collection<String>): Map<String, Double> {
        // Duplicates and blank ids are dropped before batching, so 120 distinct mints take three
        // requests of 50, 50 and 20.
        val unique = mints.distinct().mapNotNull { mint -> mint.takeIf { it.isNotBlank() } }
        if (unique.isEmpty()) return emptyMap()
        val usd = mutableMapOf<String, Double>()
        for (batch in unique.chunked(BATCH_SIZE)) {
            val body = transport.get(baseUrl + "?ids=" + batch.joinToString(","))
            val root = try {
                JSONObject(body)
            } catch (e: JSONException) {
                throw IOException("Jupiter did not answer with JSON", e)
            }
            for (mint in batch) {
                val entry = root.optJSONObject(mint) ?: continue
                // A missing or null usdPrice leaves the mint absent rather than priced at zero.
                if (!entry.has("usdPrice") || entry.isNull("usdPrice")) continue
                val price = entry.optDouble("usdPrice", Double.NaN)
                // NaN, infinite or negative prices are dropped the same way.
                if (price.isFinite() && price >= 0.0) usd[mint] = price
            }
        }
        return usd
    }

    private companion object {
        /** Mint ids per price request. */
        const val BATCH_SIZE = 50
    }
}
