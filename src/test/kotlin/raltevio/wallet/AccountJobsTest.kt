/*
 * Drives the account jobs end to end under Robolectric on a 400 by 860 dp screen. AppHarness
 * launches MainActivity and walks the app's own screens to an open account.
 */
package raltevio.wallet

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account jobs, each from the start, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AccountJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    @Test
    fun importASeedPhraseWithAnIdentityOpensTheWalletAfterThePin() {
        // unlocked imports a fresh phrase whose key has a registered identity, then sets the PIN,
        // and returns only once the money tab has shown.
        app.unlocked()
        compose.onNodeWithText(app.text(R.string.tab_money)).assertIsDisplayed()
    }
}
