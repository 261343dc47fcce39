package raltevio.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.swap.SwapRepository

/**
 * When expanded, the label offers to hide the details.
 */
@Composable
private fun RowScope.breakdownLabel(expanded: Boolean) {
    Text(
        stringResource(if (expanded) R.string.money_details_hide else R.string.money_details),
    )
}

@Composable
private fun QuoteBody(minimumOutBase: ULong, priceImpactPct: Double?, outDecimals: Int?) {
    // Without known decimals the amount is shown in raw base units.
    val text = outDecimals?.let { tokens(minimumOutBase, it) }
        ?: stringResource(R.string.swap_base_units, count(minimumOutBase))
    Text(stringResource(R.string.swap_quote_minimum, text), style = MaterialTheme.typography.bodySmall)
    // The impact line is left out entirely when no impact is known.
    priceImpactPct?.let {
        Text(
            stringResource(R.string.swap_quote_impact, percent(it)),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun SponsorshipBody(sponsorship: SwapRepository.Sponsorship) {
    Text(
        stringResource(R.string.swap_sponsored, brandName()),
        style = MaterialTheme.typography.bodySmall,
    )
    // Each extra line appears only when its sponsorship flag is set.
    if (sponsorship.createsBonnAccount) {
        Text(
            stringResource(R.string.swap_sponsored_bonn_account, brandName(), tokenName()),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (sponsorship.fundsWsolAccount) {
        Text(
            stringResource(
                R.string.swap_sponsored_wsol_account,
                // Lamports carry 9 decimals.
                tokens(sponsorship.wsolRepaymentLamports.toULong(), decimals = 9),
                brandName(),
            ),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun KeyRentBody(lamports: Long) {
    // Nothing is shown for zero or negative rent. The guard also stops toULong from turning a
    // negative value into a huge unsigned one.
    if (lamports <= 0L) return
    // With 9 decimals, 2039280 lamports stands for 0.00203928 SOL.
    Text(
        stringResource(
            R.string.swap_key_rent,
            tokens(lamports.toULong(), decimals = 9),
        ),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun mintLabel(mint: String): String = when (mint) {
    // Wrapped SOL mint.
    "So11111111111111111111111111111111111111112" -> "SOL"
    // Any other mint is shown as its raw address.
    Endpoints.BONN_MINT -> tokenName()
    else -> mint
}

@Composable
private fun MintField(
    value: String,
    onValue: (String) -> Unit,
    label: Int,
    enabled: Boolean,
) {
    // Mint addresses are typed or pasted exactly, so capitalization and autocorrect are off to
    // stop the keyboard from changing them. Monospace keeps similar characters apart.
    OutlinedTextField(
        value = value,
        onValueChange = onValue,
        label = { Text(stringResource(label)) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        enabled = enabled,
        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
        ),
    )
}
