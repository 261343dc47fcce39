/*
 * Drives the lock jobs end to end under Robolectric: locking and unlocking with the PIN, the
 * biometric prompt, the wait after five wrong PINs, biometrics switched in settings, the privacy
 * lock of a hardware-wallet account, and removing the account. Before each test,
 * ShadowBiometricManager reports that the phone can authenticate; tests turn that off to model a
 * phone without a screen lock. leaveAndReturn sends the activity to the background and back, and
 * openGear reaches settings through the You tab's menu.
 */
package raltevio.wallet

import android.Manifest
import android.app.Application
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.lifecycle.Lifecycle
import com.ledger.devicemanagement.StandInLedger
import java.security.KeyStore
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.unifiedpush.android.connector.UnifiedPush
import raltevio.wallet.ledger.LedgerAvailability
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.vault.VaultStorage

/**
 * The lock jobs of the account, each from the start through the
 * app's screens: the PIN, unlocking, the wait after wrong PINs, locking, biometrics, the privacy
 * lock of a Ledger account and removing the account from the phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class LockJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    /**
     * Each test starts with authentication available; a test needing a phone without it calls
     * biometrics(false).
     */
    @Before
    fun phoneWithAFingerprint() = biometrics(true)

    @Test
    fun lockNowThenThePinUnlocks() {
        // unlocked sets the PIN without biometrics: setPin clicks the offered switch when
        // biometric is false.
        app.unlocked()
        openGear()
        app.click(R.string.lock)
        app.type(R.string.pin_label, AppHarness.PIN)
        app.click(R.string.unlock_button)
        app.waitFor(R.string.tab_money)
    }

    @Test
    fun aPinWithBiometricsLetsTheFingerprintUnlockAfterLeaving() {
        app.unlocked(biometric = true)
        // Past the grace that a PIN just typed gives, leaving for the background locks at once;
        // back in front, the prompt is offered by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BriefAbsence.LINGER_MS + 1))
        leaveAndReturn()
        app.waitFor(R.string.unlock_title)
        app.authoriseBiometricPrompt()
        app.waitFor(R.string.tab_money)
    }

    @Test
    fun wrongPinsAreRefusedAndTheFifthStartsTheWait() {
        app.unlocked()
        openGear()
        app.click(R.string.lock)
        repeat(5) {
            app.waitFor(R.string.unlock_button)
            // Cleared first so each try is exactly six zeros, whatever the field kept from the try
            // before.
            compose.onNodeWithText(app.text(R.string.pin_label)).performTextClearance()
            app.type(R.string.pin_label, "000000")
            app.click(R.string.unlock_button)
            // Only the first four tries show the wrong-PIN notice; the fifth shows the lockout
            // instead.
            if (it < 4) app.waitFor(app.text(R.string.notice_wrong_pin, brand))
        }
        // The fifth wrong PIN starts a 30-second wait, shown as a plural, and the unlock button
        // stays disabled while it runs.
        app.waitFor(app.text(R.string.unlock_locked_out, app.app.resources.getQuantityString(R.plurals.wait_seconds, 30, 30)))
        compose.onNodeWithText(app.text(R.string.unlock_button)).assertIsNotEnabled()
    }

    @Test
    fun biometricUnlockTurnsOnAndOffInTheSettings() {
        app.unlocked()
        openGear()
        // The PIN is typed into the settings' field before the enable button, which then enrols
        // through the prompt.
        app.type(R.string.pin_label, AppHarness.PIN)
        app.click(R.string.biometric_enable)
        app.authoriseBiometricPrompt()
        app.waitFor(app.text(R.string.notice_biometric_on, brand))
        app.click(R.string.biometric_disable)
        app.waitFor(R.string.unlocked_biometric_offer)
    }

    @Test
    fun aLedgerAccountIsPrivacyLockedAndTheSettingTurnsItOff() {
        // The permissions LedgerAvailability asks for at runtime are granted up front, so the
        // device search runs without a system dialog.
        shadowOf(app.app as Application).grantPermissions(*LedgerAvailability.runtimePermissions().toTypedArray())
        app.start()
        app.click(R.string.doors_log_in_button)
        app.click(R.string.doors_hardware_button)
        app.click(R.string.hardware_search)
        app.waitFor(StandInLedger.device.found.name)
        compose.onNodeWithText(StandInLedger.device.found.name).performClick()
        app.click(R.string.ledger_permission_allow)
        app.waitFor(R.string.hardware_paths_restore)
        // More than one node carries the restore text, so the first is taken by index;
        // onNodeWithText fails when several match.
        compose.onAllNodesWithText(app.text(R.string.hardware_paths_restore))[0].performScrollTo().performClick()
        app.click(R.string.hardware_confirm_matches)
        app.waitFor(R.string.tab_money)
        // Back from the background, the account is hidden until the phone's screen lock passes.
        leaveAndReturn()
        // This lock uses the framework prompt through ShadowBiometricPrompt, unlike the PIN's
        // biometric unlock, which AppHarness answers through androidx.biometric's model.
        app.waitUntil("the screen lock") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // With the screen lock gone from the phone, the screen says so and opens the account without.
        biometrics(false)
        leaveAndReturn()
        app.waitFor(app.text(R.string.privacy_screen_lock_unavailable, app.text(R.string.app_name)))
        app.click(R.string.privacy_continue_without_lock)
        app.waitFor(R.string.tab_you)
        // Authentication is back on before the privacy lock is turned off, because turning it off
        // is confirmed with the screen lock.
        biometrics(true)
        openGear()
        app.click(R.string.privacy_turn_off)
        app.waitUntil("the screen lock") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitFor(R.string.privacy_turn_on)
        // With the privacy lock off, coming back from the background opens the money tab directly.
        leaveAndReturn()
        app.waitFor(R.string.tab_money)
    }

    @Test
    fun removingTheAccountTakesItsVaultKeysWebDataAndPush() {
        // Granted first, so the push switch in the gear can turn on without a system dialog.
        shadowOf(app.app as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.unlocked()
        openGear()
        // Offered once the gear's first read of push is done.
        val turnOn = hasText(app.text(R.string.push_enable)) and isEnabled()
        app.waitUntil("push offered") { compose.onAllNodes(turnOn).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(turnOn).performScrollTo().performClick()
        app.waitFor(app.text(R.string.push_on, UnifiedPush.DISTRIBUTOR))
        // The web session was handed to the WebView as a cookie.
        assertTrue(CookieManager.getInstance().hasCookies())
        app.click(R.string.delete_account)
        app.click(R.string.remove_account_action)
        app.waitFor(R.string.doors_create_button)
        // The vault directory and the device key alias come from the active network's config, as
        // the app's own storage does.
        val network = ActiveNetwork.config
        assertNull(VaultStorage(network.vaultDirectory(app.app.filesDir)).readVault())
        // The AndroidKeyStore provider here is the one AppHarness.start installs. load(null) must
        // come before any alias query.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        assertFalse(keys.containsAlias(network.deviceKeyAlias))
        assertFalse(CookieManager.getInstance().hasCookies())
        // No acknowledged distributor means the push registration went with the account.
        assertNull(UnifiedPush.getAckDistributor(app.app))
    }

    private val brand get() = app.text(R.string.brand_name)

    /**
     * Sets what ShadowBiometricManager answers to canAuthenticate for the app's next check.
     */
    private fun biometrics(on: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(on)

    private fun leaveAndReturn() {
        // CREATED stops the activity and RESUMED starts it again, as leaving for another app and
        // coming back does.
        app.scenario.moveToState(Lifecycle.State.CREATED)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun openGear() {
        app.waitFor(R.string.tab_you)
        compose.onNodeWithText(app.text(R.string.tab_you)).performClick()
        // Settings sit behind the menu button on the You tab, found by its content description.
        compose.onNodeWithContentDescription(app.text(R.string.menu)).performClick()
        app.waitFor(R.string.gear_title)
    }
}
