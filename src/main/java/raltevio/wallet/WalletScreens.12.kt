package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import raltevio.wallet.portfolio.PortfolioRow
import raltevio.wallet.portfolio.PriceSource
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

@Composable
private fun AssetRow(row: PortfolioRow) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(
            modifier = Modifier.weight(1f)
        ) {
            androidx.compose.material3.Text(row.label, style = MaterialTheme.typography.bodyLarge)
            androidx.compose.material3.Text(
                amountText(row.uiAmount, row.decimals),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // With no known value, show the "unknown" text rather than a zero amount.
        Column(horizontalAlignment = Alignment.End) {
            androidx.compose.material3.Text(
                row.value?.let { money(it) } ?: stringResource(R.string.portfolio_value_unknown),
                style = MaterialTheme.typography.bodyLarge
            )
            androidx.compose.material3.Text(
                priceText(row),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The price line shown under an asset's value. */
@Composable
private fun priceText(row: PortfolioRow): String {
    // Without a unit price, only UNAVAILABLE gets its own text. Every other source reads as not
    // priced yet.
    val price = row.unitPrice
        ?: return when (row.priceSource) {
            PriceSource.UNAVAILABLE -> stringResource(R.string.portfolio_price_unavailable)
            else -> stringResource(R.string.portfolio_no_price_yet)
        }
    val formatted = money(price)
    return when (row.priceSource) {
        PriceSource.BONN_CURVE -> stringResource(R.string.portfolio_price_from_curve, formatted)
        else -> formatted
    }
}

/**
 * Display formatter for a token quantity. Shows at most `decimals` fraction digits (capped
 * at 6), always rounding down. A positive amount below the smallest shown unit is not
 * shown as 0 but as "< " plus that unit, e.g. 0.00000012 with 6 decimals → "< 0.000001".
 */
internal fun amountText(uiAmount: Double, decimals: Int, locale: Locale = Locale.getDefault()): String {
    // A new formatter on each call, since its settings are changed below.
    val fmt = NumberFormat.getNumberInstance(locale)
    // A negative decimals count becomes 0, giving a smallest unit of 1.
    val digits = decimals.coerceIn(0, 6)
    fmt.maximumFractionDigits = digits
    fmt.minimumFractionDigits = 0
    // Truncating means a positive balance is never shown larger than it is, e.g. 1.9999999 with 6
    // digits → "1.999999".
    fmt.roundingMode = RoundingMode.DOWN
    val smallest = 10.0.pow(-digits)
    // Only positive amounts get the "<" form, so zero still formats as "0".
    return if (uiAmount > 0 && uiAmount < smallest) {
        "< ${fmt.format(smallest)}"
    } else {
        fmt.format(uiAmount)
    }
}

/**
 * Display formatter for a USD amount — 2 fraction digits normally, but up to 6 for
 * nonzero amounts under $1 so a small amount doesn't show as `$0.00`.
 */
internal fun money(amount: Double): String {
    // Always formats in US dollars, whatever the device locale.
    val fmt = NumberFormat.getCurrencyInstance(Locale.US)
    // Only nonzero values under $1 get up to 6 fraction digits, in either sign. The currency
    // minimum of 2 is kept, so 0.0000123 shows as "$0.000012", 0.5 as "$0.50" and 0 as "$0.00".
    if (amount != 0.0 && abs(amount) < 1.0) fmt.maximumFractionDigits = 6
    return fmt.format(amount)
}
