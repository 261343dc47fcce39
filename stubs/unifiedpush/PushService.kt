// Stand-in for the UnifiedPush connector, which is not served here (README, Stand-ins): the service
// the app extends to hear of its endpoints and messages, and the reasons a registration fails.
package org.unifiedpush.android.connector

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

enum class FailedReason {
    /** The distributor's server could not be reached. */
    NETWORK,

    /** The distributor's server refused the registration. */
    INTERNAL_ERROR,
}

/** Declared in the app's manifest with the action [UnifiedPush.ACTION_PUSH_EVENT]. */
abstract class PushService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    abstract fun onMessage(message: PushMessage, instance: String)

    abstract fun onNewEndpoint(endpoint: PushEndpoint, instance: String)

    abstract fun onUnregistered(instance: String)

    abstract fun onRegistrationFailed(reason: FailedReason, instance: String)

    open fun onTempUnavailable(instance: String) {}

    /** No system starts the service here, so the distributor attaches it to the app itself. */
    internal fun attach(context: Context): PushService = apply { attachBaseContext(context) }
}
