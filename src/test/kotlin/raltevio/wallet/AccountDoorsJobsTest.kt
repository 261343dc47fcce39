/*
 * Robolectric UI tests that walk the account doors through the Compose screens via AppHarness:
 * creating an account by password, new phrase or Ledger up to the face check, logging in, the
 * login link, refused phrases, passwords and usernames, and the network switch. Screens are found
 * by text resolved from string resources, and refusals by their formatted notice text. The network
 * switch test catches the JVM exit with a SecurityManager, checks the activities started in its
 * place, then mimics a fresh process by clearing ActiveNetwork's private installed field and
 * running the application's onCreate again.
 */
package raltevio.wallet

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.test.platform.app.InstrumentationRegistry
import com.ledger.devicemanagement.StandInLedger
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import raltevio.wallet.doors.RaltevioLoginTest
import raltevio.wallet.ffi.Seed
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ledger.LedgerAvailability
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.Network
import raltevio.wallet.net.NetworkChoiceStore
import raltevio.wallet.net.NetworkConfig
import stubs.server.StandIns

/**
 * The account doors, each from the start through the
 * app's screens: creating an account up to its face check, logging in, the login link, the seed
 * phrase's refusals and the network switch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class AccountDoorsJobsTest {
    /**
     * An empty rule launches no activity, so each test starts one through AppHarness, with its own
     * intent where needed.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)
    /**
     * A getter, so the brand is looked up on each read; it is the format argument of the notices
     * and of the sign-in title.
     */
    private val brand get() = app.text(R.string.brand_name)

    /**
     * Shuffling the 26 letters and taking 10 gives distinct letters, such as "acct-kqzbmxwfae", so
     * each call makes a new username.
     */
    private fun newName() = "acct-" + ('a'..'z').shuffled().take(10).joinToString("")

    /** Doors → Create account → a free username → the password screen. */
    private fun toCreatePassword() {
        app.start()
        app.click(R.string.doors_create_button)
        app.type(R.string.username_field, newName())
        app.click(R.string.username_continue_button)
        app.waitFor(R.string.create_password_title)
    }

    /** From ReadyToVerify, the check is started and the face check's intro shows. */
    private fun startCheck(shows: String) {
        app.waitFor(shows)
        app.click(R.string.create_not_yet)
        app.waitFor(R.string.verify_intro_title)
    }

    /**
     * Takes literal text rather than a resource id, and scrolls the node into view before
     * clicking, for entries lower in a list.
     */
    private fun click(text: String) {
        app.waitFor(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * The notice is formatted with the brand; a detail is added after one space, so "word 3." is
     * looked for as the notice followed by " word 3.".
     */
    private fun notice(id: Int, detail: String? = null) =
        app.waitFor(app.text(id, brand) + (detail?.let { " $it" } ?: ""))

    @Test
    fun createWithAPasswordReachesTheFaceCheck() {
        toCreatePassword()
        // The same long password twice, so unlocking goes on rather than showing a hint.
        app.type(R.string.sign_in_password_label, "correct horse battery")
        app.type(R.string.create_password_again_label, "correct horse battery")
        app.click(R.string.sign_in_recover_unlock)
        startCheck(app.text(R.string.create_ready_title))
    }

    @Test
    fun createWithANewPhraseShowsItsTwelveWordsThenReachesTheFaceCheck() {
        toCreatePassword()
        app.click(R.string.create_other_ways)
        app.click(R.string.create_choose_seed)
        app.waitFor(R.string.phrase_title)
        // Matches nodes whose text starts with digits, a dot and a space, the numbered words on
        // the phrase screen.
        val word = SemanticsMatcher("a phrase word") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("^\\d+\\. ").containsMatchIn(it.text) } == true
        }
        // The "N. " prefix is stripped, leaving the bare word in screen order.
        val words = compose.onAllNodes(word).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].first().text.substringAfter(". ") }
        assertEquals(12, words.size)
        // The screen's single toggleable node is ticked before continuing.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        app.click(R.string.phrase_continue)
        // The words shown are the account's: they give the address the check is started for.
        val address = Seed.importPhrase(words.joinToString(" "), "").use { s -> s.deriveSolanaKey(0u).use { it.publicKey() } }
        // The address waited for is the public key of account 0 derived from the shown words with
        // an empty passphrase.
        startCheck(address)
    }

    @Test
    fun createWithALedgerReachesTheFaceCheck() {
        // The Ledger runtime permissions are granted up front, so no system dialog stops the
        // search.
        shadowOf(app.app as Application).grantPermissions(*LedgerAvailability.runtimePermissions().toTypedArray())
        toCreatePassword()
        app.click(R.string.create_other_ways)
        app.click(R.string.create_choose_ledger)
        app.click(R.string.hardware_search)
        click(StandInLedger.device.found.name)
        app.click(R.string.ledger_permission_allow)
        app.waitFor(R.string.hardware_paths_restore)
        // The restore text can sit on more than one node; the first is tapped.
        compose.onAllNodesWithText(app.text(R.string.hardware_paths_restore)).onFirst().performScrollTo().performClick()
        app.click(R.string.hardware_confirm_matches)
        startCheck(app.text(R.string.create_ready_ledger))
    }

    @Test
    fun logInWithUsernameAndPasswordOpensTheStoredKeyAfterThePin() {
        val name = newName()
        app.start()
        // The key is enrolled under the name and password first, and stays open for the whole
        // login.
        SigningKey.generate().use { key ->
            RaltevioLoginTest.enrol(key, name, "correct horse battery")
            app.click(R.string.doors_log_in_button)
            app.click(R.string.doors_raltevio_login_button)
            app.type(R.string.sign_in_username_label, name)
            app.type(R.string.sign_in_password_label, "correct horse battery")
            app.click(R.string.sign_in_continue)
            // After the password the app asks for a PIN; reaching the money tab shows the stored
            // key opened.
            app.setPin(AppHarness.PIN)
            app.waitFor(R.string.tab_money)
        }
    }

    @Test
    fun theLoginLinkOpensTheLoginDoorWithItsUsername() {
        // The link is made explicit for MainActivity and carries the username to prefill.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("raltevio://login?username=ada_lovelace"))
            .setClass(app.app, MainActivity::class.java)
        // The first screen waited for is the password field, not the default one.
        app.start(link, firstScreen = R.string.sign_in_password_label)
        compose.onNodeWithText("ada_lovelace").assertIsDisplayed()
    }

    @Test
    fun theLoginLinkOverAnOpenAccountFirstAsksToReplaceIt() {
        app.unlocked()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("raltevio://login?username=ada_lovelace"))
        // Delivered to the running activity as a new intent, as a link arriving while an account
        // is open.
        app.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, link) }
        app.waitFor(R.string.remove_account_replace_title)
        // Keeping the account leaves it open and returns to the money tab.
        app.click(R.string.remove_account_keep)
        app.waitFor(R.string.tab_money)
    }

    @Test
    fun switchingNetworkStoresTheChoiceAndTheNextStartRunsOnIt() {
        app.start()
        click(app.text(R.string.network_switch_button, app.text(R.string.network_name_mainnet)))
        // The restart exits the process; here the exit is refused, and what it leaves is checked.
        val exit = refusingExit { compose.onNodeWithText(app.text(R.string.network_switch_confirm)).performClick() }
        // A recorded refusal proves the confirm asked the JVM to exit.
        assertNotNull("the restart did not exit", exit)
        // The choice is already on disk when the exit comes.
        assertEquals(Network.MAINNET, NetworkChoiceStore(app.app.filesDir).read())
        val restart = shadowOf(app.app as Application).nextStartedActivity
        // The activity started before exiting is the restart activity.
        assertEquals(NetworkRestartActivity::class.java.name, restart.component!!.className)
        app.scenario.close()
        // The restart activity (its own process on a phone) starts the app afresh, then exits too.
        assertNotNull(refusingExit { Robolectric.buildActivity(NetworkRestartActivity::class.java, restart).create() })
        val main = shadowOf(app.app as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The task is cleared, so no screen of the old run stays behind.
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // A new process: nothing installed, the application made again, then the launcher's start.
        val installed = ActiveNetwork::class.java.getDeclaredField("installed").apply { isAccessible = true }
        try {
            // With nothing installed, onCreate installs the network anew from the stored choice.
            installed.set(ActiveNetwork, null)
            (app.app as WalletApplication).onCreate()
            assertEquals(NetworkConfig.MAINNET, ActiveNetwork.config)
            app.start()
            app.waitFor(app.text(R.string.network_current, app.text(R.string.network_name_mainnet)))
        } finally {
            // Robolectric keeps this class loader for the next test, whose application starts on devnet.
            app.scenario.close()
            installed.set(ActiveNetwork, null)
        }
    }

    @Test
    fun aPhraseWithAWrongWordABadChecksumOrTooFewWordsIsRefusedAsTheCodeSays() {
        app.start()
        app.click(R.string.doors_log_in_button)
        app.click(R.string.doors_seed_phrase_button)
        // Eleven "abandon"; with "about" as the twelfth it makes the well-known valid BIP-39
        // phrase.
        val abandon = List(11) { "abandon" }
        fun import(phrase: List<String>) {
            compose.onNodeWithText(app.text(R.string.import_phrase_label)).performScrollTo().performTextClearance()
            app.type(R.string.import_phrase_label, phrase.joinToString(" "))
            app.click(R.string.import_button)
            compose.waitForIdle()
        }
        import(abandon.take(2) + "zzzz" + abandon.drop(3) + "about")
        notice(R.string.notice_phrase_unknown_word, "word 3.")
        import(abandon + "abandon")
        notice(R.string.notice_phrase_checksum)
        import(abandon)
        notice(R.string.notice_phrase_word_count, "11 words.")
        // The right phrase goes on.
        import(abandon + "about")
        // The valid phrase passes and the import goes on to its next screen.
        app.waitFor(R.string.import_none_title)
    }

    @Test
    fun aWrongPasswordOrAnUnknownUsernameIsRefusedAsWrong() {
        val name = newName()
        app.start()
        SigningKey.generate().use { key -> RaltevioLoginTest.enrol(key, name, "correct horse battery") }
        app.click(R.string.doors_log_in_button)
        app.click(R.string.doors_raltevio_login_button)
        // Right name with a wrong password, then a new name with the right password; both must
        // give the same notice and stay on the sign-in screen.
        for ((user, password) in listOf(name to "wrong horse battery", newName() to "correct horse battery")) {
            compose.onNodeWithText(app.text(R.string.sign_in_username_label)).performTextClearance()
            compose.onNodeWithText(app.text(R.string.sign_in_password_label)).performTextClearance()
            app.type(R.string.sign_in_username_label, user)
            app.type(R.string.sign_in_password_label, password)
            app.click(R.string.sign_in_continue)
            compose.waitForIdle()
            notice(R.string.notice_sign_in_failed)
            compose.onNodeWithText(app.text(R.string.sign_in_title, brand)).assertIsDisplayed()
        }
    }

    @Test
    fun aTakenUsernameStaysAndAShortOrMismatchedPasswordIsRefused() {
        app.start()
        val taken = newName()
        // The name is registered for a new key so the username check finds it taken.
        SigningKey.generate().use { StandIns.registerIdentity(it.publicKey(), taken) }
        app.click(R.string.doors_create_button)
        app.type(R.string.username_field, taken)
        app.click(R.string.username_continue_button)
        val button = compose.onNodeWithText(app.text(R.string.username_continue_button))
        // Waits up to 15 seconds until the continue button is enabled again, that is, the name
        // check has answered.
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in button.fetchSemanticsNode().config }
        app.waitFor(app.text(R.string.username_taken, taken))
        // The password screen must not have appeared for the taken name.
        assertTrue(compose.onAllNodesWithText(app.text(R.string.create_password_title)).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText(app.text(R.string.username_field)).performTextClearance()
        app.type(R.string.username_field, newName())
        app.click(R.string.username_continue_button)
        // The name is checked with the server before the password screen shows.
        app.waitFor(R.string.sign_in_password_label)
        // "seven77" has seven characters and expects the short-password hint built for 8; the
        // second pair differs only by "!".
        for ((password, again, hint) in listOf(
            Triple("seven77", "seven77", app.app.resources.getQuantityString(R.plurals.recover_password_short, 8, 8)),
            Triple("correct horse", "correct horse!", app.text(R.string.recover_password_mismatch)),
        )) {
            compose.onNodeWithText(app.text(R.string.sign_in_password_label)).performTextClearance()
            compose.onNodeWithText(app.text(R.string.create_password_again_label)).performTextClearance()
            app.type(R.string.sign_in_password_label, password)
            app.type(R.string.create_password_again_label, again)
            app.click(R.string.sign_in_recover_unlock)
            app.waitFor(hint)
        }
        // Neither refused attempt reached the ready screen.
        assertTrue(compose.onAllNodesWithText(app.text(R.string.create_ready_title)).fetchSemanticsNodes().isEmpty())
    }

    /** Runs [body] with the JVM's exit refused; returns the refusal when something asked to exit. */
    private fun refusingExit(body: () -> Unit): SecurityException? {
        // Set from inside checkExit, so the caller can tell a refusal from other failures.
        var refused: SecurityException? = null
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission is allowed, so running the body and removing the manager both
            // work.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                // The refusal is kept before it is thrown, since the click or activity start may
                // wrap it.
                throw SecurityException("exit($status)").also { refused = it }
            }
        })
        try {
            body()
        } catch (e: RuntimeException) {
            // The refusal, as it comes out of a click or an activity's start.
            if (refused == null) throw e
        } finally {
            // The manager is removed even when the body fails, so later tests can exit and install
            // managers as usual.
            @Suppress("DEPRECATION")
            System.setSecurityManager(null)
        }
        // Null when the body never asked to exit.
        return refused
    }
}
