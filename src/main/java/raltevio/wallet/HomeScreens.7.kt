package raltevio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.ranges.coerceIn
import raltevio.wallet.swap.SwapToken

@Composable
private fun TokenPicker(
    labelId: Int,
    mint: String,
    choices: List<SwapToken>,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    // A label on the left and a button on the right that opens a dropdown of the choices.
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(labelId), style = MaterialTheme.typography.bodyLarge)
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { expanded = true }, enabled = enabled) {
                // Known tokens show their label; anything else falls back to the mint's label.
                val symbol = choices.firstOrNull { it.mint == mint.trim() }?.label
                    ?: mintLabel(mint.trim())
                Text(symbol, maxLines = 1)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                choices.forEach { token ->
                    DropdownMenuItem(
                        text = { Text(token.label) },
                        onClick = {
                            expanded = false
                            onPick(token.mint)
                        },
                    )
                }
            }
        }
    }
}

/** A BONN amount in base units, formatted with six decimals for the current locale. */
fun bonn(baseUnits: ULong): String = tokens(baseUnits, 6)

/** A token amount in base units with the given decimals, rounded down to at most nine
 *  fraction digits and formatted for the current locale. */
fun tokens(baseUnits: ULong, decimals: Int): String {
    // Only the shown fraction digits are capped at nine; the point still moves by the full
    // decimals. For example, 1234567 base units with 12 decimals is 0.000001234567, cut down to
    // 0.000001234.
    val d = decimals.coerceIn(0, 9)
    // The ULong's bits go through the unsigned string, so amounts above Long.MAX_VALUE stay
    // positive, and building the BigDecimal from a string avoids any binary floating-point
    // rounding.
    val value = BigDecimal(java.lang.Long.toUnsignedString(baseUnits.toLong()))
        .movePointLeft(decimals)
        .setScale(d, RoundingMode.DOWN)
        .stripTrailingZeros()
    // Matching the formatter's limit to the already truncated scale stops its default three-digit
    // limit from rounding the amount up.
    val fmt = NumberFormat.getNumberInstance(Locale.getDefault()).apply { maximumFractionDigits = d }
    return fmt.format(value)
}

/** A token amount in base units as a plain decimal string, without grouping and with
 *  trailing zeros stripped. */
fun tokensPlain(baseUnits: ULong, decimals: Int): String =
    BigDecimal(java.lang.Long.toUnsignedString(baseUnits.toLong()))
        .movePointLeft(decimals)
        .stripTrailingZeros()
        .toPlainString()

/** A whole number formatted for the current locale. */
fun count(value: Long): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).format(value)

/** An unsigned whole number formatted for the current locale. */
fun count(value: ULong): String {
    val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
    // BigInteger keeps values above Long.MAX_VALUE from being formatted as negative.
    return fmt.format(BigInteger(java.lang.Long.toUnsignedString(value.toLong())))
}

/**
 * The percent formatter multiplies by 100, so 0.123456 shows as 12.35% in an English locale.
 */
fun percent(fraction: Double): String {
    val fmt = NumberFormat.getPercentInstance(Locale.getDefault()).apply { maximumFractionDigits = 2 }
    return fmt.format(fraction)
}
