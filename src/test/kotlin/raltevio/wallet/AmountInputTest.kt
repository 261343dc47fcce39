/*
 * Checks AmountInput.parse, which turns typed text into a ULong count of base units for a number
 * of decimals and a locale, or returns Empty or a Refused problem that carries those decimals.
 */
package raltevio.wallet

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

/** How a typed amount becomes base units, or why it is refused. */
class AmountInputTest {
    private fun parse(text: String, decimals: Int = 6, locale: Locale = Locale.US) = AmountInput.parse(text, decimals, locale)

    private fun refused(problem: AmountProblem, decimals: Int = 6) = AmountParse.Refused(problem, decimals)

    @Test
    fun amountsAreReadExactlyAndRefusedRatherThanRoundedOrWrapped() {
        // With six decimals, 1.5 is 1_500_000 units. Trailing zeros past the allowed decimals are
        // dropped ("1.50" at one decimal gives 15), while a nonzero seventh digit is refused.
        assertEquals(AmountParse.Amount(1_500_000uL), parse(" 1.5 "))
        assertEquals(AmountParse.Amount(500_000uL), parse(".5"))
        assertEquals(AmountParse.Amount(5_000_000uL), parse("5."))
        assertEquals(AmountParse.Amount(15uL), parse("1.50", decimals = 1))
        assertEquals(AmountParse.Amount(1_500_000uL), parse("1,5", locale = Locale.GERMANY))
        assertEquals(AmountParse.Empty, parse("  "))
        assertEquals(refused(AmountProblem.TOO_MANY_DECIMALS), parse("1.0000001"))
        // ULong.MAX_VALUE is 18446744073709551615, so one more is refused as TOO_LARGE instead of
        // wrapping.
        assertEquals(refused(AmountProblem.TOO_LARGE, 0), parse("18446744073709551616", decimals = 0))
        assertEquals(AmountParse.Amount(ULong.MAX_VALUE), parse("18446744073709551615", decimals = 0))
        // The text itself is the assertion message, so a failure names its case.
        for (text in listOf("1,000.5", "1 000", ".", "-1", "1e3")) assertEquals(text, refused(AmountProblem.NOT_A_NUMBER), parse(text))
    }
}
