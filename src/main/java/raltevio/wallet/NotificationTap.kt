package raltevio.wallet

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.NetworkConfig

/** Where a tapped notification leads. */
sealed interface NotificationTarget {
    /** The native You screen. */
    data object You : NotificationTarget

    /** A page of the platform, opened once the origin accepts [path]. */
    data class Path(val path: String) : NotificationTarget
}

/**
 * What a notification's tap starts. It notes the target for [MainActivity], which takes it with
 * [take] when it comes up, brings [MainActivity] to the front and finishes without showing
 * anything.
 */
class NotificationTap : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A tap on the other network's notification only opens the app: this process can't move
        // to that network, and its paths mean nothing here.
        if (intent.getStringExtra(EXTRA_NETWORK) == ActiveNetwork.config.network.id) {
            val path = intent.getStringExtra(EXTRA_PATH)
            waiting = if (path == null) NotificationTarget.You else NotificationTarget.Path(path)
        }
        // MainActivity is single-task, so a running one gets the intent through onNewIntent.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        private const val EXTRA_NETWORK = "raltevio.wallet.tap.network"
        private const val EXTRA_PATH = "raltevio.wallet.tap.path"

        @Volatile
        private var waiting: NotificationTarget? = null

        /** The tap of a notification that opens [path] on [network]. */
        fun forPath(context: Context, network: NetworkConfig, path: String, requestCode: Int): PendingIntent =
            pending(context, tapIntent(context, network).putExtra(EXTRA_PATH, path), requestCode)

        /** The tap of a notification that opens the You screen on [network]. */
        fun forYou(context: Context, network: NetworkConfig, requestCode: Int): PendingIntent =
            pending(context, tapIntent(context, network), requestCode)

        /** The waiting target, once: a second call returns null until the next tap. */
        @Synchronized
        fun take(): NotificationTarget? = waiting.also { waiting = null }

        private fun tapIntent(context: Context, network: NetworkConfig): Intent =
            Intent(context, NotificationTap::class.java).putExtra(EXTRA_NETWORK, network.network.id)

        // UPDATE_CURRENT keeps the newest path for a request code; extras alone don't tell
        // pending intents apart.
        private fun pending(context: Context, intent: Intent, requestCode: Int): PendingIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
