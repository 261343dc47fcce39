/*
 * Turns a refused amount into the message shown to the user. It picks a string resource by the
 * problem and fills it with the accepted separators or the asset's decimal count.
 */
@file:JvmName("AmountInputKt")

package raltevio.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource

/** The message shown to the user for a refused amount. */
@Composable
fun amountProblemText(refused: AmountParse.Refused): String =
    when (refused.problem) {
        AmountProblem.NOT_A_NUMBER -> {
            // The set holds one character when the locale's separator is already '.'. Sorting
            // fixes which separator comes first.
            val separators = AmountInput.decimalSeparators().sorted()
            if (separators.size == 1) {
                stringResource(R.string.amount_not_a_number, separators[0].toString())
            } else {
                stringResource(
                    R.string.amount_not_a_number_either,
                    separators[0].toString(),
                    separators[1].toString(),
                )
            }
        }
        // The decimal count both picks the plural form and fills the message.
        AmountProblem.TOO_MANY_DECIMALS ->
            pluralStringResource(
                R.plurals.amount_too_many_decimals,
                refused.decimals,
                refused.decimals,
            )
        AmountProblem.TOO_LARGE -> stringResource(R.string.amount_too_large)
    }
