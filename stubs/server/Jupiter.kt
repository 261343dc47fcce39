// Stand-in servers (stubs/server): Jupiter's price API `https://lite-api.jup.ag/price/v3`
// over the stand-in ledger: a mint is priced when it exists on the ledger and a run or a test has set
// its USD price; SOL is asked for as the wrapped-SOL mint.
package stubs.server

class Jupiter(private val ledger: Ledger) {
    val prices = java.util.concurrent.ConcurrentHashMap<String, Double>()

    fun setPrice(mint: String, usd: Double) {
        require(usd.isFinite() && usd >= 0) { "a price is a finite, non-negative number" }
        prices[mint] = usd
    }

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf("GET /price/v3" to ::price)

    private fun price(call: Call): Map<String, Any?> {
        val ids = call.query["ids"].orEmpty().split(',').filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty() || ids.size > MAX_IDS) refuse(400, null, "ids: 1 to $MAX_IDS mints")
        return ids.mapNotNull { mint ->
            val usd = prices[mint] ?: return@mapNotNull null
            val decimals = if (mint == Programs.WSOL_MINT) SOL_DECIMALS
                else ledger.account(mint)?.data?.takeIf { Token.isMint(it) }?.let(Token::decimals) ?: return@mapNotNull null
            mint to mapOf("usdPrice" to usd, "decimals" to decimals, "blockId" to ledger.slot)
        }.toMap()
    }

    companion object {
        const val MAX_IDS = 50
        const val SOL_DECIMALS = 9
    }
}
