package raltevio.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

@Composable
fun duration(seconds: Long): String {
    // Negative inputs read as zero seconds.
    val s = seconds.coerceAtLeast(0L)
    // Only the largest whole unit is shown, truncated: 90000 s gives 1 day, dropping the remaining
    // hour.
    val d = s / 86400
    if (d > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_days, d.toInt(), d.toInt())
    val h = s / 3600
    if (h > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_hours, h.toInt(), h.toInt())
    val m = s / 60
    if (m > 0) return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_minutes, m.toInt(), m.toInt())
    return androidx.compose.ui.res.pluralStringResource(R.plurals.wait_seconds, s.toInt(), s.toInt())
}

/** Parse a human "1.5" into base units with the asset's decimals; null if unparseable. */
fun String.toBaseUnits(decimals: Int): ULong? =
    (AmountInput.parse(this, decimals) as? AmountParse.Amount)?.baseUnits

/** Wall-clock seconds, refreshed every [periodMillis]. */
@Composable
fun rememberNowSeconds(periodMillis: Long = 1000): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on the period, so changing it restarts the loop; leaving composition cancels it.
    LaunchedEffect(periodMillis) {
        while (true) {
            now.longValue = System.currentTimeMillis() / 1000
            delay(periodMillis)
        }
    }
    return now.longValue
}
