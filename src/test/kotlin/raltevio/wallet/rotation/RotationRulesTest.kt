package raltevio.wallet.rotation

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import raltevio.wallet.R
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.identity.IdentityStore
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.signer.SoftwareSigner
import raltevio.wallet.verify.HttpVerificationApi
import raltevio.wallet.verify.Purpose
import raltevio.wallet.verify.passedCheck
import stubs.server.StandIns

/** The background watch's timing over the stand-in chain, and the relayer's refusals of a cancel. */
@RunWith(RobolectricTestRunner::class)
class RotationRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val now = Executor { it.run() }

    init {
        StandIns.start()
        StandIns.reset()
    }

    @Test
    fun theWatchTellsEachKeyChangeAndAMovedCardOnceAndRetriesANetworkItCannotRead() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        fun told(): List<String?> = shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
            .also { manager.cancelAll() }
        fun watch() = TestWorkerBuilder.from(context, RotationWorker::class.java, now).build().doWork()
        val key = SigningKey.generate().use { it.publicKey() }
        val identity = StandIns.registerIdentity(key).identity
        val (devnet, mainnet) = NetworkConfig.ALL.partition { it.isTestNetwork() }.let { it.first.single() to it.second.single() }
        IdentityStore(devnet.vaultDirectory(context.filesDir)).remember(key, identity)
        val fast = context.getString(R.string.rotation_notification_body_fast)

        assertEquals(ListenableWorker.Result.success(), watch())
        assertEquals(emptyList<String>(), told())
        StandIns.rotate(identity)
        watch()
        assertEquals(listOf(fast), told())
        watch()
        assertEquals(emptyList<String>(), told())
        // Another key change is told anew.
        StandIns.rotate(identity)
        watch()
        assertEquals(listOf(fast), told())
        // Done: the card names the new key only.
        StandIns.mature(identity)
        HttpVerificationApi().finalizeRecovery(identity)
        watch()
        assertEquals(listOf(context.getString(R.string.rotation_moved_notification_body)), told())
        watch()
        assertEquals(emptyList<String>(), told())

        // An identity on the network this phone can't reach: the run is tried again.
        IdentityStore(mainnet.vaultDirectory(context.filesDir)).remember(key, identity)
        assertEquals(ListenableWorker.Result.retry(), watch())
    }

    @Test
    fun theRelayerRefusesAnUnknownOrSpentCheckAKeyNotOnTheCardAndACardWithNoChange() {
        SigningKey.generate().use { key ->
            val signer = SoftwareSigner(key)
            val identity = StandIns.registerIdentity(signer.address).identity
            val cancel = CancelController(RotationCancel(SolanaRpc(UrlHttpTransport())), now, now) {}
            fun send(token: String, by: SoftwareSigner = signer): CancelController.State {
                cancel.cancel(identity, token, by)
                return cancel.state.also { cancel.clear() }
            }

            assertTrue(send(passedCheck(Purpose.CANCEL_ROTATION, identity)) is CancelController.State.Failed)
            StandIns.rotate(identity)
            assertEquals(CancelController.State.ScanExpired, send("not-a-check"))
            SigningKey.generate().use { other ->
                assertTrue(send(passedCheck(Purpose.CANCEL_ROTATION, identity), SoftwareSigner(other)) is CancelController.State.Failed)
            }
            val check = passedCheck(Purpose.CANCEL_ROTATION, identity)
            assertEquals(true, (send(check) as CancelController.State.Sent).landed)
            assertEquals(CancelController.State.ScanExpired, send(check))
        }
    }
}
