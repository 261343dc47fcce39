/*
 * Runs the recovery, key-change, background-watch and donation jobs through the app's screens,
 * using AppHarness and identity state seeded through StandIns. The face checks are prepared with
 * app.cameras() before their flow starts, and they are waited on for up to CHECK_MILLIS. Tab
 * switches go through tab, which clicks without scrolling. The recovery test closes the activity
 * and relaunches it from the launcher intent, and it hands the new scenario back to the harness so
 * later calls reach the new activity.
 */
package raltevio.wallet

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import raltevio.wallet.doors.NewWallet
import raltevio.wallet.identity.IdentityStore
import raltevio.wallet.net.ActiveNetwork
import stubs.server.StandIns

/** The recovery, rotation and donation jobs, each from the start, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class RecoveryJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    @Test
    fun recoveryWithPasswordAndFaceWaitsOutTheKeyChangeAndFinishesAfterTheAppIsReopened() {
        // The app starts with no wallet, and the lost key is made outside it, so the app recovers
        // an identity whose key it never held.
        app.start()
        val lost = NewWallet.generate().use { it.deriveKey().use { key -> key.publicKey() } }
        val identity = StandIns.registerIdentity(lost, "ada").identity
        // Cameras are set up before the face check starts.
        app.cameras()
        app.click(R.string.recover_door_button)
        app.type(R.string.recover_username_label, "ada")
        app.click(R.string.recover_which_continue)
        app.click(R.string.verify_action_start)
        app.waitFor(R.string.recover_password_title, CHECK_MILLIS)
        // Both password fields take the same text; each is found by its label together with a
        // settable-text action.
        for (label in listOf(R.string.recover_password_label, R.string.recover_password_confirm_label)) {
            compose.onNode(hasSetTextAction() and hasText(app.text(label))).performTextInput("correct horse battery")
        }
        app.click(R.string.recover_password_submit)
        // A PIN is set once recovery has installed the new key.
        app.setPin(AppHarness.PIN)
        tab(R.string.tab_you)
        app.waitFor(R.string.recovery_pending_title)
        app.waitFor(identity)
        // The chain has told when the new key takes over (Finish is offered again): nothing is in flight.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(app.text(R.string.finish_recovery)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }

        // Closed while the new key waits; reopened once the change is due.
        app.scenario.close()
        StandIns.mature(identity)
        // The relaunched scenario replaces the harness's one, so its later calls reach the new
        // activity.
        app.scenario = ActivityScenario.launch(app.app.packageManager.getLaunchIntentForPackage(app.app.packageName)!!)
        // Reopening asks for the PIN set earlier.
        app.type(R.string.pin_label, AppHarness.PIN)
        app.click(R.string.unlock_button)
        tab(R.string.tab_you)
        app.click(R.string.finish_recovery)
        app.waitFor(R.string.recovery_finished)
    }

    @Test
    fun aKeyChangeIsShownAndStoppedAfterAFaceCheck() {
        val account = app.unlocked()
        // The key change starts after unlocking, and the You tab reports it.
        StandIns.rotate(account.identity)
        app.cameras()
        tab(R.string.tab_you)
        app.waitFor(R.string.rotation_alert_title)
        app.click(R.string.rotation_cancel_check)
        app.click(R.string.verify_action_start)
        app.waitFor(R.string.rotation_cancel_confirm, CHECK_MILLIS)
        app.click(R.string.rotation_cancel_confirm)
        // The cancel is sent to the chain, so its landing gets the long wait.
        app.waitFor(R.string.rotation_cancel_landed, CHECK_MILLIS)
    }

    @Test
    fun theBackgroundWatchNotifiesOfAKeyChange() {
        val account = app.unlocked()
        // The notification permission is granted before the watch runs, so it can post.
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val store = IdentityStore(ActiveNetwork.config.vaultDirectory(app.app.filesDir))
        // The watch needs the account's identity in the store, so the test waits until the store
        // reads it back.
        compose.waitUntil(15_000) { store.read()?.identity == account.identity }
        StandIns.rotate(account.identity)

        // The hourly watch the app scheduled, let run now.
        val watch = WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("rotation-poll").get().single().id
        // Marking its constraints and period delay as met makes the test driver run the work now.
        WorkManagerTestInitHelper.getTestDriver(app.app)!!.run { setAllConstraintsMet(watch); setPeriodDelayMet(watch) }
        // Exactly one notification may have been posted.
        val shown = shadowOf(app.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.text(R.string.rotation_notification_body_fast), shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun checkImagesAreDonatedAfterAPassAndErasedFromTheSecuritySection() {
        app.start()
        // Only the recovery words of a freshly generated wallet are kept and typed in as an
        // import.
        val phrase = NewWallet.generate().use { it.takePhrase()!!.joinToString(" ") }
        app.cameras()
        app.click(R.string.doors_log_in_button)
        app.click(R.string.doors_seed_phrase_button)
        app.type(R.string.import_phrase_label, phrase)
        app.click(R.string.import_button)
        app.click(R.string.import_result_continue)
        app.setPin(AppHarness.PIN)
        tab(R.string.tab_you)
        app.waitFor(R.string.identity_none_title)
        // Continue is matched with a click action, as the same words may appear on nodes that
        // cannot be clicked.
        compose.onNode(hasText(app.text(R.string.continue_button)) and hasClickAction()).performScrollTo().performClick()
        app.type(R.string.username_field, "cleo")
        app.click(R.string.username_continue_button)
        app.click(R.string.verify_action_start)
        // The face check gets the long wait.
        app.waitFor(R.string.verify_done_button, CHECK_MILLIS)
        app.click(R.string.verify_done_button)
        app.click(R.string.donation_give)
        app.click(R.string.donation_settings_delete)
        app.click(R.string.donation_settings_delete)
        app.waitFor(R.string.donation_settings_deleted_erased)
    }

    /** The bottom bar's tab named [label], which stays in place. */
    private fun tab(label: Int) {
        // The tab bar stays in place, so a click after waiting needs no scroll.
        app.waitFor(label)
        compose.onNodeWithText(app.text(label)).performClick()
    }

    private companion object {
        /**
         * 90 s allows for a full face check.
         */
        const val CHECK_MILLIS = 90_000L
    }
}
