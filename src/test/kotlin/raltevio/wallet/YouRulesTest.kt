/*
 * Checks, without any screen, the rules the You, push and notification work rests on. A deletion
 * statement is returned for signing only when it equals the one rebuilt from identity, username
 * and nonce. A push payload is kept only in its expected shape, with an off-platform path dropped.
 * A message that did not decrypt records a wake time but posts nothing. A notification tap yields
 * its path only on the network it was made for. Each test stands alone, so the push test first
 * clears any WorkManager set up earlier in the process.
 */
package raltevio.wallet

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushMessage
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.platform.PlatformOrigin
import raltevio.wallet.push.PushEndpointStore
import raltevio.wallet.push.PushPayload
import raltevio.wallet.push.RaltevioPushService
import raltevio.wallet.you.YouController

/** The rules the You, push and notification jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class YouRulesTest {
    /**
     * The application context Robolectric builds for the test, used for the service, the files
     * directory and the notification manager.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun aDeletionStatementOtherThanTheOneBuiltHereIsNeverSigned() {
        val identity = "7dzSV1BLF1BLgHBaRcYsCwVHGXBgKLBEpZtxfZiF1gSt"
        // With no username the statement carries the "(none)" line checked next, and this built
        // statement is what a served one must equal.
        val served = YouController.deletionStatement(identity, null, "n1")
        assertTrue(served.contains("Username: (none)"))
        // When identity, username and nonce all match, the served statement comes back unchanged.
        assertEquals(served, YouController.verifiedDeletionStatement(served, identity, null, "n1"))
        // Each pair differs in one field from what built the statement: a username where there was
        // none, or another nonce.
        for ((username, nonce) in listOf("ada" to "n1", null to "n2")) {
            try {
                YouController.verifiedDeletionStatement(served, identity, username, nonce)
                // Reaching this line means the mismatch was accepted; only NotWhatWasAsked is
                // caught, so any other exception also fails the test.
                fail("signed a statement for $username $nonce")
            } catch (_: YouController.NotWhatWasAsked) {
            }
        }
    }

    @Test
    fun aPushIsHonouredOnlyInItsOwnShapeAndItsPathOnlyOnThePlatform() {
        // Paths are judged against the devnet platform origin, and safePath is handed to parse as
        // the path filter.
        val origin = PlatformOrigin(NetworkConfig.DEVNET.platformOrigin)
        fun parse(json: String) = PushPayload.parse(json.toByteArray(), origin::safePath)
        assertEquals(PushPayload("a1", "reply", "/post/x"), parse("""{"v":1,"id":"a1","kind":"reply","path":"/post/x"}"""))
        // A path on another host leaves the payload parsed but its path null, which the `!!`
        // relies on.
        assertNull(parse("""{"v":1,"id":"a1","kind":"reply","path":"https://elsewhere.example/x"}""")!!.path)
        // Version 2, an id with a space, a capitalised kind and a payload padded with 4096 extra
        // characters each make parse return null.
        assertNull(parse("""{"v":2,"id":"a1","kind":"reply"}"""))
        assertNull(parse("""{"v":1,"id":"a 1","kind":"reply"}"""))
        assertNull(parse("""{"v":1,"id":"a1","kind":"Reply"}"""))
        assertNull(parse("""{"v":1,"id":"a1","kind":"reply","pad":"${"x".repeat(4096)}"}"""))
    }

    @Test
    fun aMessageThatWillNotDecryptShowsNothingYetWakesTheCheckAtMostOnceAMinute() {
        // WorkManager.initialize throws when already initialised, so a delegate left by an earlier
        // test is cleared first.
        if (WorkManager.isInitialized()) WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        val service = Robolectric.buildService(RaltevioPushService::class.java).create().get()
        // Reads the devnet vault directory in the app's files, where the service keeps its last
        // wake time.
        val store = PushEndpointStore(NetworkConfig.DEVNET.vaultDirectory(app.filesDir))
        service.onMessage(PushMessage(byteArrayOf(1, 2, 3), decrypted = false), NetworkConfig.DEVNET.pushInstance)
        val woke = store.read().lastWakeMillis
        // A positive time shows the wake was recorded even though no notification was posted.
        assertTrue(woke > 0)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // A second such message at once leaves the wake time unchanged, as it falls within the
        // same minute.
        service.onMessage(PushMessage(byteArrayOf(1, 2, 3), decrypted = false), NetworkConfig.DEVNET.pushInstance)
        assertEquals(woke, store.read().lastWakeMillis)
    }

    @Test
    fun aTapOpensItsPathOnlyOnItsOwnNetwork() {
        // Builds the tap's pending intent for a network, replays its saved intent through
        // NotificationTap, and returns what take() hands over.
        fun tap(network: NetworkConfig): NotificationTarget? {
            val tap = NotificationTap.forPath(app, network, "/post/x", 7)
            Robolectric.buildActivity(NotificationTap::class.java, shadowOf(tap).savedIntent).create()
            return NotificationTap.take()
        }
        assertEquals(NotificationTarget.Path("/post/x"), tap(NetworkConfig.DEVNET))
        // A second take() gives null, so a target is handed over once.
        assertNull(NotificationTap.take())
        // The same path made for mainnet yields no target.
        assertNull(tap(NetworkConfig.MAINNET))
    }
}
