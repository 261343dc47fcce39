package raltevio.wallet

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import raltevio.wallet.doors.NewWallet
import stubs.camera.StandInCamera
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.StandIns

/**
 * The tests' way into the app, as the start (StartTest) opens it: the host's parts up (the
 * AndroidKeyStore stand-in, WorkManager), the stand-in servers fresh, and [MainActivity] launched.
 * [unlocked] goes on through the app's own doors to an open account.
 */
class AppHarness(val compose: ComposeTestRule) {
    val app: Context = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** An account on the phone: its wallet [address] (fund it through StandIns), its phrase, identity and PIN. */
    class Account(val address: String, val phrase: String, val identity: String, val pin: String)

    /** Launches the app from [intent] (the launcher's by default) and waits for its first screen. */
    fun start(intent: Intent? = null, firstScreen: Int = R.string.doors_create_button): ActivityScenario<MainActivity> {
        AndroidKeyStoreProvider.install()
        // WorkManager's test one, made anew for each test's application: work runs on the caller's
        // thread when a test's driver (WorkManagerTestInitHelper.getTestDriver) lets it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        StandIns.start()
        StandIns.reset()
        scenario = ActivityScenario.launch(intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        waitFor(firstScreen)
        return scenario
    }

    /**
     * Starts the app and opens an account through its doors: a new phrase whose first key has an
     * identity on the stand-in ledger (with [username], if given; its pass ending [passSeconds] from now,
     * when given), imported (Log in, Seed phrase), then a PIN set. [before] sets up more of the account's
     * platform state (wallet, identity) before the app opens it. With [biometric], the PIN is set with
     * biometrics too and the enrolment prompt authorised.
     */
    fun unlocked(pin: String = PIN, username: String? = null, passSeconds: Long? = null, biometric: Boolean = false, before: (String, String) -> Unit = { _, _ -> }): Account {
        start()
        val (phrase, address) = NewWallet.generate().use { wallet ->
            wallet.takePhrase()!!.joinToString(" ") to wallet.deriveKey().use { it.publicKey() }
        }
        val identity = StandIns.registerIdentity(address, username, passSeconds = passSeconds).identity
        before(address, identity)
        click(R.string.doors_log_in_button)
        click(R.string.doors_seed_phrase_button)
        type(R.string.import_phrase_label, phrase)
        click(R.string.import_button)
        click(R.string.import_found_continue)
        setPin(pin, biometric)
        if (biometric) authoriseBiometricPrompt()
        waitFor(R.string.tab_money)
        return Account(address, phrase, identity, pin)
    }

    /** Types [pin] twice on the choose-PIN screen and sets it, with biometrics too when the phone offers them and [biometric]. */
    fun setPin(pin: String, biometric: Boolean = false) {
        type(R.string.pin_label, pin)
        type(R.string.pin_again_label, pin)
        val offered = compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty()
        if (offered && !biometric) compose.onNode(isToggleable()).performClick()
        click(R.string.set_up_button)
    }

    /**
     * Answers the showing biometric prompt as a phone's sensor does: authorised, with the prompt's
     * own CryptoObject. Here the framework prompt can't take it (the key store stand-in's cipher is
     * no keystore operation) and ShadowBiometricPrompt's success carries none, so the result goes to
     * androidx.biometric's prompt model, which its BiometricFragment hears as it hears the framework.
     */
    fun authoriseBiometricPrompt() {
        lateinit var model: BiometricViewModel
        scenario.onActivity { model = ViewModelProvider(it)[BiometricViewModel::class.java] }
        fun call(name: String, vararg args: Any?) = BiometricViewModel::class.java.declaredMethods
            .first { it.name == name }.apply { isAccessible = true }.invoke(model, *args)
        waitUntil("a biometric prompt") { call("isPromptShowing") == true }
        val result = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.first()
            .apply { isAccessible = true }
            .newInstance(call("getCryptoObject"), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        call("setAuthenticationResult", result)
    }

    /** The phone's cameras, the front one seeing a plain picture, and the app allowed to use them. */
    fun cameras() {
        StandInCamera.install(app)
        StandInCamera.front = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(190, 160, 140)) }
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits until [text] shows, while the app's background work posts back to the main thread. */
    fun waitFor(text: String, millis: Long = 15_000) =
        waitUntil("\"$text\"", millis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(what: String, millis: Long = 15_000, condition: () -> Boolean) {
        try {
            // Idling the main looper runs what the app posted to it, as fetching nodes does, without
            // moving the clock (Compose's waitForIdle would run the screen's animations on).
            compose.waitUntil(millis) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        } catch (e: ComposeTimeoutException) {
            // What shows instead, to tell why.
            throw AssertionError("$what never showed; the screen:\n" + compose.onRoot().printToString(), e)
        }
    }

    fun waitFor(id: Int, millis: Long = 15_000) = waitFor(text(id), millis)

    fun click(id: Int) {
        waitFor(id)
        compose.onNodeWithText(text(id)).performScrollTo().performClick()
    }

    /** Types into the field labelled [label]. */
    fun type(label: Int, value: String) {
        waitFor(label)
        compose.onNodeWithText(text(label)).performScrollTo().performTextInput(value)
    }

    companion object {
        const val PIN = "482913"
    }
}
