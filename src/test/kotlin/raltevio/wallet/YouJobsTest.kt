package raltevio.wallet

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.unifiedpush.android.connector.UnifiedPush
import stubs.server.StandIns

/** The You tab, inbox, push and diagnostics jobs, each from the start, through the app's screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class YouJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = AppHarness(compose)

    /** Taps the control showing [text] (of the nodes showing it, the one that takes a click) once it is enabled. */
    private fun tap(text: String) {
        val enabled = hasText(text) and hasClickAction() and isEnabled()
        app.waitFor(text)
        compose.waitUntil(15_000) { compose.onAllNodes(enabled).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNode(enabled)
        // The tabs and the top bar sit outside the scrolling content.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun tap(id: Int) = tap(app.text(id))

    /** The unlocked app on its You tab. */
    private fun onYou(username: String? = null, before: (AppHarness.Account) -> Unit = {}): AppHarness.Account =
        app.unlocked(username = username).also { account ->
            before(account)
            tap(R.string.tab_you)
            app.waitFor(R.string.you_overview)
        }

    private fun gear() {
        compose.onNode(hasContentDescription(app.text(R.string.menu))).performClick()
        app.waitFor(R.string.gear_title)
    }

    /** From the You tab, opens the gear, starts the account's deletion and confirms it with the words [confirm] it asks for. */
    private fun deleteTyping(confirm: String) {
        gear()
        tap(app.text(R.string.delete_start))
        app.waitFor(app.text(R.string.delete_type, confirm))
        compose.onAllNodes(hasSetTextAction()).onLast().performScrollTo().performTextInput(confirm)
        tap(R.string.delete_confirm)
    }

    private fun assertOnMap() = compose.onNode(hasText(app.text(R.string.tab_map)) and isSelected()).assertExists()

    @Test
    fun theYouTabShowsTheProfile() {
        onYou(username = "ada") {
            StandIns.profile(it.address, bio = "Maps rivers", followers = mapOf("rhea" to "Boats", "tomas" to ""), following = mapOf("ines" to "Tea"))
            StandIns.listing(it.address, "River print", sales = 1)
        }
        app.waitFor(app.text(R.string.you_handle, "ada"))
        app.waitFor("Maps rivers")
        app.waitFor(R.string.you_security)
        // Each count is a tile (its number and its label) that opens its list.
        for ((label, count) in listOf(R.string.profile_followers_label to "2", R.string.profile_following_label to "1", R.string.profile_sales_label to "1")) {
            app.waitUntil("$count ${app.text(label)}") { compose.onAllNodes(hasText(count) and hasText(app.text(label))).fetchSemanticsNodes().isNotEmpty() }
        }
        tap(R.string.profile_followers_label)
        app.waitFor("@rhea")
        app.waitFor("Boats")
        app.waitFor("@tomas")
        tap(R.string.profile_following_label)
        app.waitFor("@ines")
        tap(R.string.profile_sales_label)
        app.waitFor("River print · " + app.app.resources.getQuantityString(R.plurals.profile_sold, 1, 1))
    }

    @Test
    fun aConnectedAppIsListedAndRevoked() {
        onYou { StandIns.content(it.address, "app", "Chess Club") }
        app.waitFor("Chess Club")
        tap(R.string.security_app_revoke)
        app.waitFor(R.string.security_apps_none)
    }

    @Test
    fun activityListsQuestionsAnswersPostsAndSeatsAndOpensThem() {
        onYou(username = "ada") {
            StandIns.content(it.address, "question", "Why is the sky blue")
            StandIns.content(it.address, "answer", "Best tea")
            StandIns.content(it.address, "post", "Hello board")
            StandIns.content(it.address, "jury", "question")
        }
        // The posts are read under the profile's username, so once the profile has come.
        app.waitFor(app.text(R.string.you_handle, "ada"))
        tap(R.string.activity_show)
        app.waitFor(app.text(R.string.activity_answer, "Best tea"))
        app.waitFor("Hello board")
        app.waitFor(app.text(R.string.activity_seat_staked, "question"))
        tap("Why is the sky blue")
        assertOnMap()
    }

    @Test
    fun aWithheldPostWaitsWhileTheServerIsNotReadyThenPublishes() {
        onYou {
            StandIns.content(it.address, "withheld", "Rivers at dawn")
            StandIns.publishing(false)
        }
        tap(R.string.withheld_publish)
        app.waitFor(R.string.withheld_waiting)
        StandIns.publishing(true)
        compose.mainClock.advanceTimeBy(61_000)
        tap(R.string.withheld_publish)
        app.waitFor(R.string.withheld_published)
    }

    @Test
    fun deletingThePlatformAccountThenRemovingItFromThePhone() {
        onYou()
        deleteTyping("delete my account")
        app.waitFor(app.text(R.string.delete_done, app.text(R.string.brand_name)))
        tap(R.string.continue_button)
        tap(R.string.remove_account_confirm)
        app.waitFor(R.string.doors_create_button)
    }

    @Test
    fun aDeletionNamingAnotherUsernameThanTheOneShownIsNotSigned() {
        val account = onYou()
        app.waitFor(R.string.you_no_handle)
        // The name is claimed from another device after the You tab read the profile.
        StandIns.username(account.identity, "ada")
        deleteTyping("delete ada")
        app.waitFor(app.text(R.string.delete_failed, "not signed: the deletion is not the one shown"))
    }

    @Test
    fun theBellCountsUnreadAndTheInboxListsMoreAndOpensAnItem() {
        val account = app.unlocked()
        repeat(31) { StandIns.notify(account.identity, "reply", excerpt = "Reply $it", path = "/post/p$it") }
        compose.mainClock.advanceTimeBy(60_000)
        val bell = app.app.resources.getQuantityString(R.plurals.inbox_bell_unread, 31, 31)
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription(bell)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(bell)).performClick()
        app.waitFor("Reply 30")
        tap(R.string.inbox_more)
        app.waitFor("Reply 0")
        tap("Reply 0")
        assertOnMap()
    }

    @Test
    fun aPushedMessageIsShownAndItsTapOpensThePath() {
        shadowOf(app.app as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val account = onYou()
        gear()
        tap(R.string.push_enable)
        // On once the gateway holds the endpoint, signed for the identity.
        app.waitFor(app.text(R.string.push_on, UnifiedPush.DISTRIBUTOR))
        StandIns.notify(account.identity, "mention", path = "/post/abc")
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        // The connector hands the message to the service through the main looper, which nothing on screen waits for.
        app.waitUntil("a notification") { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        // The tap: NotificationTap notes the path and brings the app back, which takes it.
        app.scenario.moveToState(Lifecycle.State.CREATED)
        val tapIntent = shadowOf(shown.contentIntent).savedIntent
        Robolectric.buildActivity(NotificationTap::class.java, tapIntent).create()
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        assertOnMap()
        tap(R.string.tab_you)
        gear()
        tap(R.string.push_disable)
        app.waitFor(app.text(R.string.push_enable))
    }

    @Test
    fun sevenTapsOnTheVersionLineOpenTheWebDiagnostics() {
        onYou()
        gear()
        val version = app.text(R.string.gear_version, "0.1.27")
        repeat(7) { tap(version) }
        tap(R.string.debug_diagnostics_title)
        app.waitFor(R.string.diag_title)
        app.waitFor(R.string.diag_session_title)
    }

    @Test
    fun thePlaceholderNoteOnTheDoorsStaysAwayOnceDismissed() {
        app.start()
        app.waitFor(R.string.placeholder_note)
        tap(R.string.placeholder_note_dismiss)
        compose.waitUntil { compose.onAllNodesWithText(app.text(R.string.placeholder_note)).fetchSemanticsNodes().isEmpty() }
        app.scenario.recreate()
        app.waitFor(R.string.doors_create_button)
        // The note shows only once its store has been read, on the app's background thread: wait
        // until that thread has done what was asked of it before now.
        lateinit var background: ExecutorService
        app.scenario.onActivity { background = MainActivity::class.java.getDeclaredField("background").apply { isAccessible = true }.get(it) as ExecutorService }
        background.submit {}.get(15, TimeUnit.SECONDS)
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText(app.text(R.string.placeholder_note)).fetchSemanticsNodes().size)
    }
}
