package raltevio.wallet.portfolio

import java.io.IOException
import kotlin.math.pow
import raltevio.wallet.ffi.AssetPrice
import raltevio.wallet.ffi.CurveStage
import raltevio.wallet.ffi.Holding
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.curveSpotPriceSol
import raltevio.wallet.ffi.deriveProgramAddress
import raltevio.wallet.ffi.parseCurveState
import raltevio.wallet.ffi.parseMint
import raltevio.wallet.ffi.parseTokenAccount
import raltevio.wallet.ffi.valuePortfolio

/**
 * The live [PortfolioSource]. Reads balances and mint decimals from Solana,
 * prices the holdings through Jupiter (and the BONN bonding curve), then
 * values them.
 */
class PortfolioRepository(
    private val rpc: SolanaRpc,
    private val prices: JupiterPrices,
    private val tokenName: String,
    private val clock: () -> Long = System::currentTimeMillis,
) : PortfolioSource {

    /** What the chain said this time around. Internal; the snapshot is what leaves. */
    private class Balances(
        val lamports: ULong,
        val tokenAmounts: Map<String, ULong>,
        val purseAmounts: Map<String, ULong>,
    )

    /** What the price lookup said. [outage] is set when Jupiter could not be reached. */
    private class Quotes(
        val prices: Map<String, Double>,
        /** Where each price came from, by asset. Only assets that HAVE a price. */
        val sources: Map<String, PriceSource>,
        val outage: Boolean,
    )

    override fun load(holders: Holders): PortfolioSnapshot {
        val balances = readBalances(holders)
        // Decimals of every mint that holds a balance, plus the BONN mint.
        val decimalsByMint = readDecimals(balances.tokenAmounts.keys)
        val holdings = buildList {
            add(
                Holding(Endpoints.SOL_ASSET, balances.lamports, Endpoints.SOL_DECIMALS.toUByte(), RANK_SOL),
            )
            // The BONN row is added even with a zero balance, so it always appears and can be
            // priced.
            Endpoints.BONN_MINT?.let { bonn ->
                val amount = balances.tokenAmounts[bonn] ?: 0uL
                add(Holding(bonn, amount, (decimalsByMint[bonn] ?: BONN_DECIMALS).toUByte(), RANK_BONN))
            }
            for ((mint, amount) in balances.tokenAmounts) {
                // Already added above with RANK_BONN; skipping it here avoids a second row for the
                // same mint.
                if (mint == Endpoints.BONN_MINT) continue
                // A mint whose decimals could not be read is left out: its
                // amount cannot be expressed in whole units.
                val decimals = decimalsByMint[mint] ?: continue
                add(Holding(mint, amount, decimals.toUByte(), RANK_OTHER))
            }
        }

        val quotes = quote(holdings.map(Holding::asset))

        // The price lands at asset()'s spelling, so the join below is plain.
        val valued = valuePortfolio(
            holdings,
            quotes.prices.map { (asset, usd) -> AssetPrice(asset, usd) },
        )
        // Where each row's price came from, decided after valuation:
        //   - priced → the source recorded for it, Jupiter by default
        //   - unpriced + Jupiter unreachable → unavailable
        //   - unpriced otherwise → none
        val rows = valued.holdings.map { pricedRow ->
            val source = when {
                // A price with no recorded source is treated as Jupiter's.
                pricedRow.unitPrice != null -> quotes.sources[pricedRow.asset] ?: PriceSource.JUPITER
                // The outage flag only matters for rows without a price.
                quotes.outage -> PriceSource.UNAVAILABLE
                else -> PriceSource.NONE
            }
            val inPurse = balances.purseAmounts[pricedRow.asset]
                ?.let { amount -> amount.toDouble() / 10.0.pow(pricedRow.decimals.toInt()) } ?: 0.0
            PortfolioRow(
                asset = pricedRow.asset,
                label = assetLabel(pricedRow.asset, tokenName),
                uiAmount = pricedRow.uiAmount,
                decimals = pricedRow.decimals.toInt(),
                unitPrice = pricedRow.unitPrice,
                value = pricedRow.value,
                priceSource = source,
                inPurse = inPurse,
            )
        }
        /**
         * The timestamp is taken after every read, so it marks when the prices were obtained.
         */
        return PortfolioSnapshot(rows, valued.total, valued.unpriced.toInt(), quotes.outage, clock())
    }

    /**
     * The chain's balances summed over all holder keys and purses: lamports,
     * token amounts by mint, and separately the amounts held in the purses.
     *
     * Every purse must be a token account under one of the two token
     * programs; anything else is an error rather than a guessed balance.
     */
    private fun readBalances(holders: Holders): Balances {
        var lamports = 0uL
        val tokenAmounts = mutableMapOf<String, ULong>()
        for (holder in holders.keys) {
            lamports += rpc.getBalance(holder).toULong()
            for (program in listOf(
                Endpoints.TOKEN_PROGRAM_ID,
                Endpoints.TOKEN_2022_PROGRAM_ID,
            )) {
                for (account in rpc.getTokenAccounts(holder, program)) {
                    val state = parseTokenAccount(account)
                    tokenAmounts[state.mint] =
                        (tokenAmounts[state.mint] ?: 0uL) + state.amount
                }
            }
        }
        // Purse balances count toward the total and are also tracked on their
        // own, by the mint each purse account names.
        val purseAmounts = mutableMapOf<String, ULong>()
        // Duplicates are removed so a purse listed twice is counted once; purses[index] below
        // relies on the answers coming back in this same order.
        val purses = holders.purses.distinct()
        for ((index, info) in rpc.getMultipleAccounts(purses).withIndex()) {
            // A purse account that does not exist adds nothing instead of failing the load.
            val account = info ?: continue
            // A purse owned by any other program throws IllegalStateException, which ends the
            // whole load.
            check(
                account.owner == Endpoints.TOKEN_PROGRAM_ID ||
                    account.owner == Endpoints.TOKEN_2022_PROGRAM_ID,
            ) {
                "the Balance ${purses[index]} is not a token account " +
                    "(owned by ${account.owner})"
            }
            val state = parseTokenAccount(account.data)
            // Purse balances go into the mint totals too, so a holding's amount includes them;
            // purseAmounts keeps only the purse share for inPurse.
            tokenAmounts[state.mint] = (tokenAmounts[state.mint] ?: 0uL) + state.amount
            purseAmounts[state.mint] = (purseAmounts[state.mint] ?: 0uL) + state.amount
        }
        return Balances(lamports, tokenAmounts, purseAmounts)
    }

    /**
     * The decimals of every given mint and of the BONN mint. Mints whose
     * account could not be read are simply missing from the map.
     */
    private fun readDecimals(mints: Collection<String>): Map<String, Int> {
        // BONN_MINT may already be among the mints, so duplicates are dropped; wanted[index]
        // relies on the answers being in request order.
        val wanted = (mints + listOfNotNull(Endpoints.BONN_MINT)).distinct()
        val answers = rpc.getMultipleAccountData(wanted)
        return buildMap {
            for ((index, account) in answers.withIndex()) {
                account?.let { put(wanted[index], parseMint(it).decimals.toInt()) }
            }
        }
    }

    /**
     * The USD prices of the holdings. A transport failure is contained HERE,
     * not in the caller: a price outage is not a reason to stop showing the
     * money — it is a reason to stop SAYING what it is worth.
     */
    private fun quote(assets: List<String>): Quotes {
        // Jupiter prices SOL by the wrapped mint.
        val mints = assets.map { asset ->
            if (asset == Endpoints.SOL_ASSET) Endpoints.WSOL_MINT else asset
        }
        val byMint = try {
            prices.usdPrices(mints)
        } catch (e: IOException) {
            // Every row then ends up unpriced and is marked UNAVAILABLE.
            return Quotes(emptyMap(), emptyMap(), outage = true)
        }
        // Keyed back to the asset: the native name, the one the Holding uses.
        val out = mutableMapOf<String, Double>()
        val sources = mutableMapOf<String, PriceSource>()
        for (asset in assets) {
            val mint = if (asset == Endpoints.SOL_ASSET) Endpoints.WSOL_MINT else asset
            // An asset Jupiter does not have simply has no entry: a thing the
            // outside world cannot price is not a thing worth zero dollars.
            byMint[mint]?.let {
                out[asset] = it
                sources[asset] = PriceSource.JUPITER
            }
        }
        // With a SOL price at hand, the BONN token is priced from the bonding
        // curve's SOL price, replacing any Jupiter price for it.
        val solUsd = out[Endpoints.SOL_ASSET]
        val bonn = Endpoints.BONN_MINT
        // Without a SOL price the curve is not read. If the curve yields no price, any Jupiter
        // price for BONN stays.
        if (solUsd != null && bonn != null) {
            curveSolPerBonn(bonn)?.let {
                // For example, 0.0000002 SOL per token at 150 USD per SOL gives 0.00003 USD.
                out[bonn] = it * solUsd
                // The price comes from the curve's own state, not from Jupiter.
                sources[bonn] = PriceSource.BONN_CURVE
            }
        }
        return Quotes(out, sources, outage = false)
    }

    /**
     * The bonding curve's spot price for [bonnMint], in SOL per token, read
     * from the curve program's state account. Null when the read fails, the
     * account is for another mint, or the curve is not [CurveStage.TRADING].
     */
    private fun curveSolPerBonn(bonnMint: String): Double? {
        val account = try {
            val address = deriveProgramAddress(Endpoints.CURVE_STATE_SEEDS, Endpoints.BONN_CURVE_PROGRAM_ID)
            rpc.getAccountData(address)
        } catch (e: IOException) {
            return null
        } ?: return null
        return try {
            val state = parseCurveState(account)
            // This return leaves the function, not just the try block.
            if (state.bonnMint != bonnMint || state.stage != CurveStage.TRADING) return null
            curveSpotPriceSol(state)
        } catch (e: PortfolioException) {
            null
        }
    }

    private companion object {
        /** Fallback decimals for the BONN mint when its mint account could not be read. */
        const val BONN_DECIMALS = 6

        // Holding ranks: native SOL, the BONN token, any other mint.
        val RANK_SOL: UByte = 0u
        val RANK_BONN: UByte = 1u
        val RANK_OTHER: UByte = 2u
    }
}

private const val SHORT_ADDRESS_CHARS = 4

/** Display label of an asset: "SOL", the token's name, or a shortened address. */
fun assetLabel(asset: String, tokenName: String): String {
    if (asset == Endpoints.SOL_ASSET) {
        return "SOL"
    }
    if (asset == Endpoints.BONN_MINT) {
        return tokenName
    }
    // Anything up to 8 characters is shown whole; "abcdefghij" becomes "abcd…ghij".
    return if (asset.length > SHORT_ADDRESS_CHARS * 2) {
        asset.take(SHORT_ADDRESS_CHARS) + "\u2026" + asset.takeLast(SHORT_ADDRESS_CHARS)
    } else {
        asset
    }
}
