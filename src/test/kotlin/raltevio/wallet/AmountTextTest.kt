package raltevio.wallet

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A refused amount is told with the plural and the formatted strings the amount field shows. */
@RunWith(RobolectricTestRunner::class)
class AmountTextTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun refusalsResolveWithTheArgumentsTheFieldPasses() {
        val refusals = listOf("1.25" to 1, "1.2345" to 2, "1,5x" to 9).map { (text, decimals) ->
            AmountInput.parse(text, decimals) as AmountParse.Refused
        }
        compose.setContent { refusals.forEach { Text(amountProblemText(it)) } }
        compose.onNodeWithText("This asset allows only 1 decimal place.").assertExists()
        compose.onNodeWithText("This asset allows only 2 decimal places.").assertExists()
        compose.onNodeWithText("Enter a number, using . for decimals.").assertExists()
    }
}
