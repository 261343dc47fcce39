package raltevio.wallet.push

import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage
import raltevio.wallet.net.NetworkConfig
import raltevio.wallet.platform.PlatformOrigin

/**
 * The UnifiedPush surface, reduced to three things: store the endpoint, show a
 * banner, and run the verification pass.
 *
 * There is no message parsing beyond [PushPayload.parse].
 */
class RaltevioPushService : PushService() {
    override fun onMessage(
        message: PushMessage,
        instance: String,
    ) {
        // An instance with no known config is dropped entirely, with neither a banner nor a wake.
        val config = NetworkConfig.forPushInstance(instance) ?: return
        val store = PushEndpointStore(config.vaultDirectory(applicationContext.filesDir))

        // Only decrypted content is parsed. Undecrypted content skips the banner but still reaches
        // the wake below.
        if (message.decrypted) {
            val origin = PlatformOrigin(config.platformOrigin)
            // The tap target is reduced against this instance's own platform origin.
            val payload = PushPayload.parse(message.content, origin::safePath)
            if (payload != null) {
                PushNotifier(applicationContext, config).show(payload)
            }
        }

        // Wake the pass whether or not the payload was readable.
        PushWake.ring(applicationContext, store, System.currentTimeMillis())
    }

    override fun onNewEndpoint(
        endpoint: PushEndpoint,
        instance: String,
    ) {
        val store = store(instance) ?: return
        // pubKeySet may be absent, so the payload keys may be stored as null.
        store.rememberEndpoint(
            endpoint.url,
            endpoint.pubKeySet?.pubKey,
            endpoint.pubKeySet?.auth,
        )
        // Listeners are notified only after the store has been written, so a redraw sees the new
        // record.
        changed()
    }

    override fun onUnregistered(instance: String) {
        val store = store(instance) ?: return
        store.forgetEndpoint()
        changed()
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        val store = store(instance) ?: return
        // The enum name is stored, which shares a field with TEMPORARILY_UNAVAILABLE.
        store.rememberFailure(reason.name)
        changed()
    }

    override fun onTempUnavailable(instance: String) {
        val store = store(instance) ?: return
        store.rememberFailure(TEMPORARILY_UNAVAILABLE)
        changed()
    }

    private fun store(instance: String): PushEndpointStore? {
        val config = NetworkConfig.forPushInstance(instance) ?: return null
        return PushEndpointStore(config.vaultDirectory(applicationContext.filesDir))
    }

    private fun changed() {
        // With no screen listening, the listener is null and nothing happens. Volatile makes a
        // listener set on another thread visible here.
        onRecordChanged?.invoke()
    }

    companion object {
        /**
         * Recorded alongside the [FailedReason] names when the distributor is
         * temporarily unavailable.
         */
        const val TEMPORARILY_UNAVAILABLE = "TEMPORARILY_UNAVAILABLE"

        /**
         * Fired when a binding event has been recorded, so a screen already open can
         * redraw.
         */
        @Volatile
        var onRecordChanged: (() -> Unit)? = null
    }
}
