package raltevio.wallet.portfolio

/**
 * One line of the portfolio: how much of an asset is held and what it is worth.
 */
data class PortfolioRow(
    /** Full mint address, or "SOL0" for native SOL. */
    val asset: String,
    /** How this asset is shown. */
    val label: String,
    val uiAmount: Double,
    val decimals: Int,
    /** USD per unit; null when unpriced. */
    val unitPrice: Double?,
    /** USD for the whole amount; null when unpriced. */
    val value: Double?,
    val priceSource: PriceSource,
    /** How much of [uiAmount] is held in the purses, in whole units. */
    val inPurse: Double = 0.0,
)
