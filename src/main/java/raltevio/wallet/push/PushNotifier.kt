package raltevio.wallet.push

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
import raltevio.wallet.net.NetworkConfig

/**
 * The one place a push becomes a notification.
 *
 * Every notification deep-links through [NotificationTap], so devnet vs mainnet is carried intact.
 */
class PushNotifier(
    private val context: Context,
    private val network: NetworkConfig,
) {
    /**
     * Posts `payload` as a notification. Kinds in [PushKinds.URGENT] go to the high-importance
     * rotation channel, everything else to the inbox channel.
     */
    fun show(payload: PushPayload) {
        val urgent = payload.kind in PushKinds.URGENT
        // This id must match the rotation channel created in ensureChannels.
        val channel = if (urgent) "rotation" else CHANNEL_ID
        // Runs on every show. Creating a channel that already exists with the same values changes
        // nothing.
        ensureChannels()

        val rawTitle = context.getString(PushKinds.title(payload.kind))
        val title =
            if (network.isTestNetwork()) {
                context.getString(R.string.network_devnet_notification_title, rawTitle)
            } else {
                rawTitle
            }

        // With no path in the payload, the tap opens the notifications list.
        val tapIntent =
            NotificationTap.forPath(
                context = context,
                network = network,
                path = payload.path ?: INBOX_PATH,
                requestCode = payload.id.hashCode(),
            )
        val notification =
            NotificationCompat
                .Builder(context, channel)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.push_tap_to_open))
                .setPriority(if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(tapIntent)
                .setAutoCancel(true)
                .build()

        // Pre-13 the grant is install-time and this is a no-op read.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without the permission the payload is dropped silently and nothing is posted.
            return
        }
        // Keyed on the event id so two payloads never fight, and offset clear of the rotation id.
        try {
            // A second payload with the same event id replaces the earlier notification instead of
            // stacking. A SecurityException here drops the notification rather than crashing.
            NotificationManagerCompat
                .from(context)
                .notify(payload.id, network.rotationNotificationId + TAG_ID_OFFSET, notification)
        } catch (e: SecurityException) {
        }
    }

    private fun ensureChannels() {
        // With no manager, no channels are created, but posting is still attempted.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.inbox_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.inbox_channel_description)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                "rotation",
                context.getString(R.string.rotation_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.rotation_channel_description)
            },
        )
    }

    private companion object {
        const val CHANNEL_ID = "inbox"
        const val INBOX_PATH = "/notifications"

        // Keeps push notifications clear of the rotation id while sharing the manager.
        const val TAG_ID_OFFSET = 100
    }
}
