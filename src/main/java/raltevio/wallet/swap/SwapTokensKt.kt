@file:JvmName("SwapTokensKt")

package raltevio.wallet.swap

import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.you.SwapFrom

private const val SOL_LABEL = "SOL"

/**
 * The tokens the swap sheet may offer: the platform mint when there is one, SOL, and every token
 * the Purse holds a positive amount of, each mint once and in that order.
 */
fun swapTokens(held: List<PortfolioRow>, platformMint: String?, platformLabel: String): List<SwapToken> {
    // LinkedHashMap keeps first-insertion order, and that is the order offered.
    val tokens = LinkedHashMap<String, SwapToken>()

    if (platformMint != null) tokens[platformMint] = SwapToken(platformMint, platformLabel)

    // If the platform mint is this mint, the entry is replaced with the SOL label but keeps the
    // platform's first place.
    tokens[Endpoints.WSOL_MINT] =
        SwapToken(Endpoints.WSOL_MINT, SOL_LABEL)
    for (row in held) {
        if (row.uiAmount <= 0.0) continue
        // Native SOL is listed under the wSOL mint.
        val mint = if (row.asset == Endpoints.SOL_ASSET) Endpoints.WSOL_MINT else row.asset
        if (mint in tokens) continue // an entry already listed for this mint is kept
        tokens[mint] = SwapToken(mint, row.label)
    }

    return tokens.values.toList()
}

/**
 * Whether to show that SOL is needed: only once an amount is typed and the swap is from the key or
 * has to move first.
 */
fun showsNeedsSol(typed: Boolean, from: SwapFrom): Boolean =
    typed && (from == SwapFrom.Key || from is SwapFrom.MoveFirst)
