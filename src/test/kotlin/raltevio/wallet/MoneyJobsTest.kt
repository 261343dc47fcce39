/*
 * Drives the Money tab's jobs end to end under Robolectric. Each test unlocks the app through
 * AppHarness and opens the Money tab. It seeds chain state through StandIns, then clicks and types
 * through the screens. It checks the outcome twice: once on screen, and once on the chain as read
 * back through SolanaRpc. The helpers shows, lead and clickLast wrap Compose waits and lookups, so
 * a test can match a string resource's fixed start or pick the lower of two nodes with the same
 * words. held reads token balances after a job, and pool seeds the prices and liquidity that
 * swapBonnForSol needs before it opens the Swap screen.
 */
package raltevio.wallet

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.printToString
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.deriveTokenAccountAddress
import raltevio.wallet.ffi.parseTokenAccount
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.Product
import stubs.server.Programs
import stubs.server.StandIns

/** The Money tab's jobs, each from the start, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class MoneyJobsTest {
    /**
     * An empty rule sets no content of its own; the screens come from the activity the harness
     * runs, and the rule is only used to find nodes and wait.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * The harness is given this same rule, so its waits and the test's own lookups see one
     * semantics tree.
     */
    private val app = AppHarness(compose)
    /**
     * Built on first use, so tests that never read the chain never make one.
     */
    private val rpc by lazy { SolanaRpc(UrlHttpTransport()) }

    /** The unlocked app on its Money tab; [before] sets up the wallet and identity before the app first reads them. */
    private fun money(before: (String, String) -> Unit = { _, _ -> }) =
        app.unlocked(before = before).also { compose.onNodeWithText(app.text(R.string.tab_money)).performClick() }

    /** Waits until a node's text holds [part]. */
    private fun shows(part: String) {
        try {
            compose.waitUntil(20_000) { compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            // On timeout the whole semantics tree is printed into the error, so a failure shows
            // what the screen held instead of only the missing words.
            throw AssertionError("\"$part\" never showed; the screen:\n" + compose.onRoot().printToString(), e)
        }
    }

    /** The start of string [id], before its first argument. */
    private fun lead(id: Int) = app.app.getString(id).substringBefore("%")

    /** Clicks the last node reading [id]'s text (a button below a title of the same words). */
    private fun clickLast(id: Int) {
        // Waiting first means the lookup below runs once the nodes exist; with none, onLast would
        // fail at once instead of waiting.
        app.waitFor(id)
        // The button is scrolled into view before the click, as on a w400dp-h860dp screen it may
        // sit below what is shown.
        compose.onAllNodesWithText(app.text(id)).onLast().performScrollTo().performClick()
    }

    /**
     * Reads the token account derived from owner, mint and program and returns its amount in base
     * units; when getAccountData gives null, the result is 0, so a recipient with no account yet
     * reads as holding nothing. For a 6-decimal mint, 1.5 tokens read as 1_500_000.
     */
    private fun held(owner: String, mint: String, program: String = Programs.TOKEN): Long =
        rpc.getAccountData(deriveTokenAccountAddress(owner, mint, program))?.let { parseTokenAccount(it).amount.toLong() } ?: 0L

    /**
     * The public key of a freshly generated key gives an address no test has touched; use closes
     * the key once the address is read.
     */
    private fun newAddress() = SigningKey.generate().use { it.publicKey() }

    @Test
    fun thePortfolioValuesSolTokensAndToken2022AtTheirPricesAndBonnFromTheCurve() {
        val account = money()
        StandIns.fund(account.address, 2_000_000_000)
        val spl = StandIns.createMint(decimals = 6)
        StandIns.mintTo(spl, account.address, 5_000_000)
        val t22 = StandIns.createMint(decimals = 2, program = Programs.TOKEN_2022)
        StandIns.mintTo(t22, account.address, 1_000)
        StandIns.price(Programs.WSOL_MINT, 100.0)
        StandIns.price(spl, 2.0)
        StandIns.price(t22, 0.5)
        // Refreshing here makes the portfolio pick up the funding, mints and prices set just
        // above.
        app.click(R.string.portfolio_refresh)
        // 2_000_000_000 lamports is 2 SOL at $100, so $200; 5_000_000 at 6 decimals is 5 tokens at
        // $2, so $10; 1_000 at 2 decimals is 10 tokens at $0.5, so $5; the total is $215.
        shows("\$215.00")
        // Each mint is shown shortened to its first four characters, an ellipsis and its last
        // four.
        listOf("\$200.00", "\$10.00", "\$5.00", spl.take(4) + "\u2026" + spl.takeLast(4), t22.take(4) + "\u2026" + t22.takeLast(4))
            .forEach(::shows)
        // BONN, held or not, is priced from the curve's SOL price.
        shows(app.text(R.string.portfolio_price_from_curve, "").trim())
    }

    @Test
    fun sendSolWithAMemoToANewAddress() {
        // 1 SOL is funded, enough for the 0.25 sent plus fees.
        val account = money()
        StandIns.fund(account.address, 1_000_000_000)
        val to = newAddress()
        app.click(R.string.send_title)
        app.type(R.string.send_to_label, to)
        app.type(R.string.send_amount_label, "0.25")
        app.type(R.string.send_memo_label, "for lunch")
        app.click(R.string.send_plan)
        app.waitFor(R.string.send_confirm_title)
        // The memo must appear on the confirmation before anything is signed.
        app.waitFor("for lunch")
        clickLast(R.string.send_confirm_sign)
        // Only the text before the string's first placeholder is matched, since the rest is filled
        // with values the test does not fix.
        shows(lead(R.string.send_sent_confirmed))
        // 0.25 SOL at 10^9 lamports per SOL is 250_000_000 lamports, arriving at an address that
        // held nothing before.
        assertEquals(250_000_000L, rpc.getBalance(to))
    }

    @Test
    fun sendATokenToAWalletWithoutATokenAccountOpensOne() {
        val account = money()
        StandIns.fund(account.address, 1_000_000_000)
        val mint = StandIns.createMint(decimals = 6)
        StandIns.mintTo(mint, account.address, 5_000_000)
        val to = newAddress()
        app.click(R.string.send_title)
        // The token is picked on the Send screen by its shortened mint label, which appears once
        // the wallet's holdings have loaded.
        app.waitFor(mint.take(4) + "\u2026" + mint.takeLast(4))
        compose.onNodeWithText(mint.take(4) + "\u2026" + mint.takeLast(4)).performScrollTo().performClick()
        app.type(R.string.send_to_label, to)
        app.type(R.string.send_amount_label, "1.5")
        app.click(R.string.send_plan)
        app.waitFor(R.string.send_confirm_title)
        clickLast(R.string.send_confirm_sign)
        shows(lead(R.string.send_sent_confirmed))
        // 1.5 at 6 decimals is 1_500_000; the recipient's token account can be read only because
        // the send opened it.
        assertEquals(1_500_000L, held(to, mint))
        // The sender keeps 5_000_000 minus 1_500_000, which is 3_500_000.
        assertEquals(3_500_000L, held(account.address, mint))
    }

    @Test
    fun anInvalidAddressAndTooLargeAnAmountAreRefused() {
        val account = money()
        StandIns.fund(account.address, 1_000_000_000)
        app.click(R.string.send_title)
        // The first two characters of a valid address are swapped for "0x", so the field no longer
        // holds a valid address; the awaited error is built with the exact arguments the screen
        // formats in for this input.
        app.type(R.string.send_to_label, "0x" + newAddress().drop(2))
        app.waitFor(app.text(R.string.address_error_character, "0", 0))
        // While the address is refused, planning stays disabled.
        compose.onNodeWithText(app.text(R.string.send_plan)).assertIsNotEnabled()
        // The field is cleared so it holds only the next address typed.
        compose.onNodeWithText(app.text(R.string.send_to_label)).performTextClearance()
        app.type(R.string.send_to_label, newAddress())
        // 2 SOL against the 1 SOL funded is refused when the send is planned, not when it is
        // typed.
        app.type(R.string.send_amount_label, "2")
        app.click(R.string.send_plan)
        shows(lead(R.string.send_refused_above_balance))
    }

    /**
     * Native graphics mode makes Robolectric draw real pixels, which the QR reading below needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun receiveShowsTheAddressAsAQrCodeAndCopiesIt() {
        val account = money()
        app.click(R.string.receive_title)
        app.waitFor(R.string.receive_body)
        // Idle first, so the QR code has been drawn before the window is captured.
        compose.waitForIdle()
        var decoded: String? = null
        // The whole window is drawn into a bitmap, its ARGB pixels are turned into a luminance
        // source, and the result is binarized for ZXing; decode throws if no QR code is found,
        // which fails the test.
        app.scenario.onActivity { activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))
            decoded = QRCodeReader().decode(image).text
        }
        assertEquals(account.address, decoded)
        app.click(R.string.action_copy)
        // The copy is checked on the system clipboard, not on screen.
        val clipboard = app.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(account.address, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun swapBonnForSolThroughJupiter() {
        val account = money()
        StandIns.fund(account.address, 100_000_000)
        // 5_000_000 base units of BONN, 5 BONN at 6 decimals, held on the key itself.
        StandIns.mintTo(BONN, account.address, 5_000_000)
        swapBonnForSol("2")
        // 5_000_000 less the 2 BONN swapped, that is 2_000_000, leaves 3_000_000.
        assertEquals(3_000_000L, held(account.address, BONN))
        // 2 BONN at $0.02 is 0.0004 SOL at $100, less the fee and the wSOL account's round trip.
        assertTrue(rpc.getBalance(account.address) > 100_000_000L + 400_000L - 50_000L)
    }

    @Test
    fun swapFromTheBalanceWithTheRelayer() {
        // The Balance is filled before the app reads it, and read before the quote: a Balance read
        // as 0 leaves the quote disabled, and one still loading makes the swap draw on the key.
        val account = money { address, identity ->
            StandIns.fund(address, 10_000_000)
            // The key holds 1 BONN itself, and the identity's Balance holds 6.
            StandIns.mintTo(BONN, address, 1_000_000)
            StandIns.mintTo(BONN, identity, 6_000_000)
        }
        // The Balance's 6 BONN must be read before the swap, for the reasons given above.
        app.waitFor(app.text(R.string.token_amount, "6", app.text(R.string.token_name)))
        // The portfolio's BONN row counts the Balance with the key's own.
        app.waitFor("7")
        swapBonnForSol("2.5")
        // The withdrawal carried the 2.5 swapped and the 0.1 fee; the relayer paid the fees.
        assertEquals(3_400_000L, held(account.identity, BONN))
        // 2.5 BONN at $0.02 is $0.05, which is 0.0005 SOL at $100, or 500_000 lamports; added to
        // the 10_000_000 funded, the total is exact, since the relayer paid the fees.
        assertEquals(10_500_000L, rpc.getBalance(account.address))
        // Without reopening, the Money tab shows what the swap left, and the next swap is weighed
        // against it: 5 is more than the key's 1 and the 3.4 left in the Balance can give.
        app.click(R.string.back_button)
        // The Balance now reads 3.4.
        app.waitFor(app.text(R.string.token_amount, "3.4", app.text(R.string.token_name)))
        // The portfolio row counts 3.4 from the Balance plus the key's 1, making 4.4.
        app.waitFor("4.4")
        app.click(R.string.swap_title)
        app.type(R.string.swap_amount_label, "5")
        // 5 is more than 4.4, so the screen reports a shortfall before any quote is asked for.
        shows(lead(R.string.money_short))
        compose.onNodeWithText(app.text(R.string.swap_quote)).assertIsNotEnabled()
    }

    @Test
    fun nftsListTheVerifiedAndRevealTheUnverified() {
        val account = money()
        // A collection NFT, whose mint is then named as the collection of the next one.
        val collection = StandIns.nft(account.address, "The Set")
        StandIns.nft(account.address, "Piece #7", collection = collection)
        app.click(R.string.nft_title)
        app.waitFor("Piece #7")
        // The collection itself is hidden until unverified items are shown.
        compose.onAllNodesWithText("The Set").assertCountEquals(0)
        // The single toggleable node on the screen reveals the unverified items; onNode fails if
        // more than one matches.
        compose.onNode(isToggleable()).performClick()
        app.waitFor("The Set")
        // Once revealed, the collection carries the unverified label.
        app.waitFor(R.string.nft_unverified_label)
    }

    @Test
    fun moveBonnIntoTheBalance() {
        val account = money()
        // 2_000_000 is 2 BONN on the key.
        StandIns.mintTo(BONN, account.address, 2_000_000)
        app.type(R.string.money_deposit_amount_label, "1.5")
        app.click(R.string.money_deposit_button)
        app.click(R.string.money_move_to_balance)
        app.waitFor(R.string.money_done)
        // 1.5 BONN, that is 1_500_000, is now in the identity's Balance.
        assertEquals(1_500_000L, held(account.identity, BONN))
        // The key keeps 2_000_000 less 1_500_000, which is 500_000.
        assertEquals(500_000L, held(account.address, BONN))
    }

    @Test
    fun moveBonnOutOfTheBalance() {
        // The 2 BONN is put in the Balance before the app first reads it, so the tab opens already
        // showing it.
        val account = money { _, identity -> StandIns.mintTo(BONN, identity, 2_000_000) }
        app.waitFor(app.text(R.string.token_amount, "2", app.text(R.string.token_name)))
        app.type(R.string.withdraw_amount_label, "1.5")
        app.click(R.string.withdraw_quote_button)
        app.click(R.string.withdraw_confirm)
        app.waitFor(R.string.money_done)
        // The Balance keeps 2_000_000 less 1_500_000, which is 500_000.
        assertEquals(500_000L, held(account.identity, BONN))
        // The key receives the 1.5 withdrawn, less the product's withdrawal fee.
        assertEquals(1_500_000L - Product.WITHDRAWAL_FEE, held(account.address, BONN))
    }

    /** Swaps [amount] BONN for SOL on the Swap screen, through its quote, to the confirmation. */
    private fun swapBonnForSol(amount: String) {
        // The pool is seeded before the Swap screen opens, so its quote prices against it.
        pool()
        app.click(R.string.swap_title)
        app.type(R.string.swap_amount_label, amount)
        app.click(R.string.swap_quote)
        // The quote's pay-and-get line must show before sending is offered.
        shows(lead(R.string.swap_pay_get))
        // The send button sits below a title with the same words, hence the last match.
        clickLast(R.string.swap_send)
        shows(lead(R.string.swap_sent_confirmed))
    }

    /** Jupiter's stand-in pool, trading BONN at $0.02 against SOL at $100. */
    private fun pool() {
        // At $100 per SOL and $0.02 per BONN, 1 BONN trades for 0.0002 SOL, or 200_000 lamports,
        // the rate the swap tests' sums use.
        StandIns.price(Programs.WSOL_MINT, 100.0)
        StandIns.price(BONN, 0.02)
        StandIns.liquidity(Programs.WSOL_MINT, 1_000_000_000)
        StandIns.liquidity(BONN, 1)
    }

    /**
     * Short name for the product's BONN mint, used by the tests and the pool.
     */
    private companion object {
        const val BONN = Product.BONN_MINT
    }
}
