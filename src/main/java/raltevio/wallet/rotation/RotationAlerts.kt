package raltevio.wallet.rotation

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import raltevio.wallet.NotificationTap
import raltevio.wallet.R
import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.RotationTier
import raltevio.wallet.net.NetworkConfig

/**
 * The system notification about the key of this network's account: a rotation that has started,
 * or a card that no longer names this key. There is one such notification per network, under
 * [NetworkConfig.rotationNotificationId], so a newer one replaces the older and [clear] takes it
 * away. A tap opens the You screen, where the rotation alert offers to stop the change.
 */
class RotationAlerts(
    private val context: Context,
    private val network: NetworkConfig,
) {
    /** Someone started changing the key; a new rotation only, [RotationWorker] decides. */
    fun rotationOpened(rotation: PendingRotation) {
        val body = when (rotation.tier) {
            RotationTier.FAST -> R.string.rotation_notification_body_fast
        }
        show(R.string.rotation_notification_title, body)
    }

    /** The card no longer names this key: the change has happened. */
    fun cardMoved() {
        show(R.string.rotation_moved_notification_title, R.string.rotation_moved_notification_body)
    }

    fun clear() {
        NotificationManagerCompat.from(context).cancel(network.rotationNotificationId)
    }

    private fun show(title: Int, body: Int) {
        // Pre-13 the grant is install-time; without it nothing is posted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        ensureChannel()
        val rawTitle = context.getString(title)
        val notification = NotificationCompat
            .Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(
                if (network.isTestNetwork()) context.getString(R.string.network_devnet_notification_title, rawTitle) else rawTitle,
            )
            .setContentText(context.getString(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(
                NotificationTap.forYou(
                    context = context,
                    network = network,
                    requestCode = network.rotationNotificationId,
                ),
            )
            .setAutoCancel(true)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(network.rotationNotificationId, notification)
        } catch (_: SecurityException) {
            // The permission was withdrawn meanwhile: the notification is dropped.
        }
    }

    private fun ensureChannel() {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // The same channel PushNotifier posts urgent pushes to; creating it again changes nothing.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.rotation_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.rotation_channel_description)
            },
        )
    }

    private companion object {
        const val CHANNEL_ID = "rotation"
    }
}
