package raltevio.wallet.push

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.net.NetworkConfig
import stubs.server.StandIns

/** Push through the stand-in connector (stubs/unifiedpush): the app's PushController and RaltevioPushService. */
@RunWith(RobolectricTestRunner::class)
class PushControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val network = NetworkConfig.DEVNET
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Runs the main thread's work until [done], while the connector's threads post to it. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theControllerRegistersAndItsServiceShowsAPostedMessage() {
        StandIns.start()
        StandIns.reset()
        if (WorkManager.isInitialized()) WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val push = PushController(app, PushEndpointStore(network.vaultDirectory(app.filesDir)), PushApi(),
            Executors.newSingleThreadExecutor(), app.mainExecutor, network)
        SigningKey.generate().use { key ->
            val address = key.publicKey()
            val identity = StandIns.registerIdentity(address).identity
            push.start()
            push.enable(Robolectric.buildActivity(Activity::class.java).create().get())
            until { push.state is PushController.State.Unpublished }
            push.publishIfNeeded(key, address, identity)
            until { push.state is PushController.State.On }

            StandIns.notify(identity, "reply", path = "/post/abc")
            until { notifications.allNotifications.isNotEmpty() }
            assertEquals(app.getString(raltevio.wallet.R.string.network_devnet_notification_title, app.getString(raltevio.wallet.R.string.kind_reply)),
                shadowOf(notifications.allNotifications.single()).contentTitle)

            // Off: the gateway forgets the endpoint and the connector ends it, so a later message reaches no one.
            push.disable(key, address, identity)
            until { push.state is PushController.State.Available }
            StandIns.notify(identity, "reply")
            Thread.sleep(1_500)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, notifications.allNotifications.size)
        }
        push.close()
    }
}
