/*
 * Runs the identity jobs end to end under Robolectric: the You tab's card, the face check of a new
 * password account, renewing a lapsed verification, and check handoffs opened by link or by a
 * scanned QR code. A last test checks IdentityController's refresh ordering alone. Tests set
 * server state through StandIns, often before the screen that reads it. They show pictures to the
 * cameras through StandInCamera. Where the check's timers must run, they move Robolectric's paused
 * main looper by hand.
 */
package raltevio.wallet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.identity.IdentityController
import raltevio.wallet.identity.IdentitySnapshot
import raltevio.wallet.identity.IdentitySource
import stubs.camera.StandInCamera
import stubs.server.Product
import stubs.server.StandIns

/** The identity jobs, each from the start, through the app's screens, and the order of refreshes they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class IdentityJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    /**
     * Robolectric finds no face, so the check starts on its own six seconds after the camera is
     * ready. The main clock creeps on until the camera's first frames are in (the app logs it), so
     * the check's ten seconds for the camera do not run out, then moves on those six seconds.
     */
    private fun waitForTheCheckToStart() {
        app.waitFor(R.string.verify_countdown)
        val looper = shadowOf(Looper.getMainLooper())
        // Each pass moves the main clock only 10 ms and then sleeps 50 ms of real time, so the
        // camera's ten seconds are not used up while waiting for its frames; the deadline is sixty
        // real seconds.
        val deadline = System.currentTimeMillis() + 60_000
        while (ShadowLog.getLogsForTag("RaltevioVerify").none { it.msg.startsWith("camera: first frame") }) {
            check(System.currentTimeMillis() < deadline) { "the camera never gave a frame" }
            looper.idleFor(Duration.ofMillis(10))
            Thread.sleep(50)
        }
        // The six seconds, plus 100 ms so the automatic start has surely fired.
        looper.idleFor(Duration.ofMillis(6_100))
    }

    /** Opens [link] as a browser or another app hands it over, the app being started afresh. */
    private fun open(link: String) {
        // app.scenario is replaced, so later harness calls such as authoriseBiometricPrompt act on
        // the new activity.
        app.scenario.close()
        app.scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app.app, MainActivity::class.java))
    }

    private fun openYou() {
        app.waitFor(R.string.tab_you)
        compose.onNodeWithText(app.text(R.string.tab_you)).performClick()
    }

    /**
     * Unlike AppHarness.waitFor, this matches a substring, allows sixty seconds and does not idle
     * the main looper itself.
     */
    private fun waitForPart(text: String) =
        compose.waitUntil(60_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** [text] as a QR code on a white page, as ZXing's encoder draws it. */
    private fun qr(text: String): Bitmap {
        // A 400 by 400 code sits at offset (120, 40) in a 640 by 480 frame, the size
        // AppHarness.cameras gives the front picture, leaving white all round it.
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // Pixels are row-major: index i is x = i % 640, y = i / 640, shifted into the code's own
        // coordinates. For example, i = 640 * 40 + 120 is the code's module (0, 0).
        val pixels = IntArray(640 * 480) { i ->
            val x = i % 640 - 120
            val y = i / 640 - 40
            if (x in 0 until 400 && y in 0 until 400 && code[x, y]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
    }

    @Test
    fun theYouTabShowsTheCardsReputationAndVerification() {
        // Half a day short of a year, so the days left read 364 whether or not the card is read in
        // the second it was made.
        val account = app.unlocked(passSeconds = Product.PASS_VALIDITY_SECONDS - 43_200)
        // The reputation is set after unlocking but before the You tab is opened, so the tab's
        // first read shows 42.
        StandIns.reputation(account.identity, 42)
        openYou()
        app.waitFor(R.string.identity_reputation_label)
        app.waitFor("42")
        waitForPart("364 days left.")
    }

    @Test
    fun aPasswordAccountPassesTheFaceCheckIntoThePinStep() {
        app.start()
        app.cameras()
        app.click(R.string.doors_create_button)
        app.type(R.string.username_field, "face_check")
        app.click(R.string.username_continue_button)
        app.type(R.string.sign_in_password_label, "correct horse battery")
        app.type(R.string.create_password_again_label, "correct horse battery")
        app.click(R.string.sign_in_recover_unlock)
        app.click(R.string.create_not_yet)
        app.click(R.string.verify_action_start)
        waitForTheCheckToStart()
        app.waitFor(R.string.verify_passed_title, 60_000)
        app.waitFor(app.text(R.string.verify_passed_username, "face_check"))
        app.click(R.string.verify_done_button)
        app.click(R.string.donation_not_now)
        app.setPin(AppHarness.PIN)
        app.waitFor(R.string.tab_money)
    }

    @Test
    fun aLapsedVerificationIsRenewedForBonn() {
        // A pass that ended a minute ago, so the You tab offers to verify again.
        val account = app.unlocked(passSeconds = -60)
        // Twice the renewal fee in the BONN_MINT token, enough for the fee the renewal asks to
        // accept.
        StandIns.mintTo(Product.BONN_MINT, account.address, 2 * Product.RENEWAL_FEE)
        app.cameras()
        openYou()
        waitForPart("Your verification ran out on")
        app.click(R.string.verify_again_button)
        app.click(R.string.verify_action_start)
        waitForTheCheckToStart()
        app.click(R.string.renew_fee_accept)
        app.waitFor(R.string.renew_passed_body, 60_000)
        app.click(R.string.verify_done_button)
        app.click(R.string.donation_not_now)
        waitForPart(" days left.")
    }

    @Test
    fun aCheckHandoffLinkIsDoneHereForTheOtherDevice() {
        app.start()
        app.cameras()
        // A link for an enroll check that the server knows, opened as if handed over from outside
        // the app.
        open(StandIns.handoff("enroll"))
        app.waitFor(R.string.verify_handoff_for_enroll)
        app.click(R.string.verify_handoff_start)
        waitForTheCheckToStart()
        app.waitFor(R.string.verify_handoff_done_title, 60_000)
    }

    @Test
    fun theScannerPassesOverOtherCodesAndStartsTheHandoffOfACheckCode() {
        app.start()
        // An identity named lost_key on a fresh key, so the recover handoff below names an account
        // the server has.
        StandIns.registerIdentity(SigningKey.generate().use { it.publicKey() }, username = "lost_key")
        app.cameras()
        // First, a code of another kind. The scanner reports it and keeps scanning, so swapping
        // the back picture below is enough for a second scan.
        StandInCamera.back = qr("solana:9WzDXwBbmkg8ZTbNMqUxvQRAyrZzDsGYdLVL9zYtAWWM")
        app.click(R.string.scan_button)
        waitForPart("This is not a ")
        StandInCamera.back = qr(StandIns.handoff("recover", targetUsername = "lost_key"))
        waitForPart("lost_key")
        app.waitFor(R.string.verify_handoff_start)
    }

    @Test
    fun aHandoffTheServerDoesNotKnowEndsAtOnce() {
        app.start()
        // Parameters of repeated letters that match no handoff on the server, so the app goes
        // straight to the back screen without a check.
        open("raltevio://verify?h=${"h".repeat(22)}&c=${"c".repeat(43)}")
        app.waitFor(R.string.verify_handoff_back_title)
    }

    @Test
    fun anEarlierRefreshThatAnswersLastLeavesTheNewerKeysSnapshot() {
        // The second argument queues each read here instead of running it, and the third runs what
        // it is handed at once. This way the test picks the order in which answers arrive.
        val reads = ArrayDeque<Runnable>()
        val identity = IdentityController(
            object : IdentitySource {
                override fun load(key: String) = IdentitySnapshot(key, null, null, null, null, null, null, 0)
            },
            { reads += it },
            { it.run() },
        )
        identity.refresh("first")
        identity.refresh("second")
        // The second refresh's read answers first, then the first's. The older answer, arriving
        // last, must not replace the snapshot for the key asked last.
        reads.removeLast().run()
        reads.removeFirst().run()
        assertEquals("second", (identity.state as IdentityController.State.Ready).snapshot.key)
    }
}
