package raltevio.wallet

import raltevio.wallet.portfolio.Holders

/** Refreshes the portfolio for [holders] only while it is idle. */
internal fun refreshIfIdle(portfolio: PortfolioController, holders: Holders) {
    // Requests in any other state are dropped, not queued for later.
    if (portfolio.state == PortfolioController.State.Idle) portfolio.refresh(holders)
}
