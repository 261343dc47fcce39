package raltevio.wallet.portfolio

/**
 * What the portfolio should show, plus the moment it was drawn.
 *
 * @property rows one per holding.
 * @property total sum of the priced rows.
 * @property unpricedRows how many rows carry no price.
 * @property priceOutage true when the market side could not be reached at all, as opposed to one
 *   token having no market.
 * @property fetchedAtMillis the instant the snapshot was drawn, in milliseconds.
 */
data class PortfolioSnapshot(
    val rows: List<PortfolioRow>,
    val total: Double,
    val unpricedRows: Int,
    val priceOutage: Boolean,
    val fetchedAtMillis: Long,
)
