package raltevio.wallet

import java.math.BigDecimal
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Reads amounts as people write them.
 *
 * Turns the text of an amount field into a whole number of the asset's smallest units, or says
 * why it cannot.
 */
object AmountInput {
    /** A cap on the digits read before the decimal separator. */
    private const val MAX_DIGITS = 30

    /**
     * Read [text] as an amount of the asset, or say what is wrong with it.
     *
     * @param text     What the field currently holds: digits and at most one decimal separator.
     * @param decimals How many of those decimals have a value in the asset's smallest units.
     * @param locale   Decides what counts as a decimal separator, not how one is read.
     */
    fun parse(
        text: String,
        decimals: Int,
        locale: Locale = Locale.getDefault(),
    ): AmountParse {
        // Only the ends are trimmed; a space inside the number reaches normalise and is refused.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return AmountParse.Empty

        val normalised =
            normalise(trimmed, locale)
                ?: return AmountParse.Refused(AmountProblem.NOT_A_NUMBER, decimals)

        // Cannot throw: normalise returns only digits with at most one '.' and a digit before it.
        val whole = BigDecimal(normalised)
        // Refuse rather than round, so no digit is dropped silently.
        if (whole.stripTrailingZeros().scale() > decimals) {
            return AmountParse.Refused(AmountProblem.TOO_MANY_DECIMALS, decimals)
        }

        // Exact because of the scale check above: "1.5" with 8 decimals becomes 150000000.
        val minor = whole.movePointRight(decimals).toBigIntegerExact().toString()
        // Values above the ULong maximum are refused rather than wrapped.
        return minor.toULongOrNull()?.let { AmountParse.Amount(it) }
            ?: AmountParse.Refused(AmountProblem.TOO_LARGE, decimals)
    }

    /**
     * The decimal separators the loop reads for [locale].
     *
     * The locale's alone, and a `.` besides. Shown to the user when an amount is not a number.
     */
    fun decimalSeparators(locale: Locale = Locale.getDefault()): Set<Char> =
        setOf('.', DecimalFormatSymbols.getInstance(locale).decimalSeparator)

    private fun normalise(
        text: String,
        locale: Locale,
    ): String? {
        val separators = decimalSeparators(locale)
        var separatorAt: Int? = null
        for (i in text.indices) {
            when {
                text[i] in '0'..'9' -> Unit
                text[i] in separators -> {
                    // A second separator is refused, so a grouping mark such as "1,000.5" in a
                    // comma locale is not a number.
                    if (separatorAt != null) return null
                    separatorAt = i
                }
                else -> return null
            }
        }
        val whole = if (separatorAt == null) text else text.substring(0, separatorAt)
        val frac = if (separatorAt == null) "" else text.substring(separatorAt + 1)
        // A lone separator has no digits. Otherwise ".5" becomes "0.5" and "5." becomes "5".
        if (whole.isEmpty() && frac.isEmpty()) return null
        // Only the whole part is capped; the fraction's length is bounded later by the decimals
        // check.
        if (whole.length > MAX_DIGITS) return null
        return buildString {
            append(whole.ifEmpty { "0" })
            if (frac.isNotEmpty()) append('.').append(frac)
        }
    }
}
