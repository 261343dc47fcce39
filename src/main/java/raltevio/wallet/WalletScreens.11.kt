package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import raltevio.wallet.portfolio.Holders
import raltevio.wallet.portfolio.PortfolioSnapshot

@Composable
fun PortfolioSection(
    portfolio: PortfolioController,
    holders: Holders,
) {
    // Load on first composition and reload whenever the holders change.
    LaunchedEffect(holders) {
        portfolio.refresh(holders)
    }
    val state = portfolio.state
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.portfolio_title),
            style = MaterialTheme.typography.headlineSmall,
        )
        TextButton(
            onClick = { portfolio.refresh(holders) },
            enabled = state !is PortfolioController.State.Loading &&
                (state !is PortfolioController.State.Ready || !state.refreshing),
        ) {
            Text(stringResource(R.string.portfolio_refresh))
        }
    }
    when (state) {
        // Idle is shown the same as Loading.
        PortfolioController.State.Idle,
        PortfolioController.State.Loading ->
            Text(
                stringResource(R.string.portfolio_loading),
                style = MaterialTheme.typography.bodyMedium,
            )
        is PortfolioController.State.Ready -> {
            if (state.refreshing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            PortfolioBody(portfolio, state.snapshot)
        }
        is PortfolioController.State.Failed -> {
            // Show the failure reason, then the last snapshot if one is still available.
            Hint(stringResource(R.string.portfolio_failed, state.reason))
            // With no earlier snapshot, only the failure hint is shown.
            state.snapshot?.let { PortfolioBody(portfolio, it) }
        }
    }
}

@Composable
private fun PortfolioBody(
    controller: PortfolioController,
    snapshot: PortfolioSnapshot,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            stringResource(R.string.portfolio_total),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            money(snapshot.total),
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    when {
        // An outage takes precedence over the unpriced count, and neither line shows when there is
        // no outage and every row is priced.
        snapshot.priceOutage ->
            Hint(stringResource(R.string.portfolio_prices_unavailable))
        // The count is passed twice, once to pick the plural form and once as the format argument.
        snapshot.unpricedRows > 0 ->
            Text(
                pluralStringResource(
                    R.plurals.portfolio_partial_total,
                    snapshot.unpricedRows,
                    snapshot.unpricedRows,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
    }
    // The snapshot's age is read here, at render time; a minute or more counts as stale.
    val age = controller.ageMillis(snapshot)
    // 60_000 ms is one minute, so an age of 59_999 shows nothing and 60_000 shows the stale
    // notice.
    if (age >= 60_000L) {
        Text(
            stringResource(R.string.portfolio_stale, waitText(age)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    snapshot.rows.forEach { row -> AssetRow(row) }
}
