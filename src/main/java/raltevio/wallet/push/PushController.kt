package raltevio.wallet.push

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import org.unifiedpush.android.connector.UnifiedPush
import raltevio.wallet.R
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.net.ActiveNetwork
import raltevio.wallet.net.NetworkConfig

/**
 * Drives the push settings: registers with a UnifiedPush distributor and
 * publishes the endpoint to the gateway, off the UI thread.
 *
 * The endpoint is signed and published only by [publishIfNeeded], with the
 * key it is handed. Until then the endpoint sits unpublished and the screen
 * says so.
 */
class PushController(
    private val context: Context,
    private val store: PushEndpointStore,
    private val api: PushApi,
    private val background: Executor,
    private val main: Executor,
    private val network: NetworkConfig = ActiveNetwork.config,
) {

    sealed interface State {
        /** Nothing has been read yet. */
        data object Idle : State

        /** No distributor app other than this one on the device. */
        data object NoDistributor : State

        /** A distributor is installed but push was not chosen here. */
        data object Available : State

        /** On, and the gateway holds the current endpoint. */
        data class On(val distributor: String) : State

        /** The deployment does not run push at all. */
        data object ServerOff : State

        /** Registered with the distributor, waiting for an endpoint. */
        data class Waiting(val distributor: String) : State

        /**
         * An endpoint exists but the gateway does not hold it: this is the
         * case that must never look like 'on'.
         */
        data class Unpublished(val distributor: String, val reason: String?) : State

        data class Failed(val reason: String) : State
    }

    /**
     * This is written and read inside work posted to the background executor, which need not be a
     * single thread.
     */
    @Volatile
    private var vapidCheckFailed = false

    /**
     * The controller only assigns this through the main executor.
     */
    var state: State by mutableStateOf(State.Idle)
        private set
    var busy: Boolean by mutableStateOf(false)
        private set

    /** Start listening: the service reports every registration and endpoint. */
    fun start() {
        // The service may report from any thread. This hops to main, and refresh moves the read
        // back onto the background executor.
        RaltevioPushService.onRecordChanged = { main.execute { refresh() } }
        background.execute {
            val vapid = vapid()
            // Activate a distributor acknowledged on an earlier run. This
            // never prompts, which is why it is safe to do here.
            if (vapid != null && UnifiedPush.getAckDistributor(context) != null) {
                register(vapid)
            }
            val next = read()
            main.execute { state = next }
        }
    }

    private fun vapid(): String? = try {
        val key = api.vapidPublicKey()
        store.rememberVapid(key)
        // Only a reply from the gateway sets or clears this. On an exception it keeps its previous
        // value, and the cached key is used.
        vapidCheckFailed = key == null
        key
    } catch (e: Exception) {
        // An unreachable gateway must not read as 'push is off'.
        store.read().vapid
    }

    private fun register(vapid: String) {
        UnifiedPush.register(
            context,
            network.pushInstance,
            context.getString(R.string.push_distributor_label, context.getString(R.string.brand_name)),
            vapid,
        )
    }

    fun close() {
        // This clears the shared callback, so later service events no longer refresh any
        // controller.
        RaltevioPushService.onRecordChanged = null
    }

    fun refresh() {
        background.execute {
            val next = read()
            main.execute { state = next }
        }
    }

    /** Ask for a distributor. The explicit choice the rule requires. */
    fun enable(activity: Activity) {
        // Every path below clears busy on main, including the distributor callback.
        busy = true
        background.execute {
            val vapid = vapid()
            main.execute {
                // Neither the gateway nor the cache has a key, so there is nothing to register
                // with.
                if (vapid == null) {
                    busy = false
                    state = State.ServerOff
                    return@execute
                }
                UnifiedPush.tryUseCurrentOrDefaultDistributor(activity) { chosen ->
                    busy = false
                    if (!chosen) {
                        state = State.NoDistributor
                    } else {
                        register(vapid)
                        // The endpoint arrives later through the service, so this refresh will
                        // usually show Waiting.
                        refresh()
                    }
                }
            }
        }
    }

    /** Turn push off: unpublish, unregister, forget. */
    fun disable(key: SigningKey?, address: String?, identity: String?) {
        busy = true
        background.execute {
            val record = store.read()
            if (key != null && address != null && identity != null && record.publishedEndpoint != null) {
                try {
                    // This removes the endpoint the gateway holds, not the current one. The two
                    // differ after a distributor rotates it.
                    api.unsubscribe(claim(record, record.publishedEndpoint, address, identity), key)
                } catch (e: Exception) {
                    // The local endpoint is forgotten regardless.
                    store.rememberFailure(describe(e))
                }
            }
            // This runs even when the gateway removal failed or was skipped.
            UnifiedPush.unregister(context, network.pushInstance)
            store.forgetEndpoint()
            val next = read()
            main.execute {
                busy = false
                state = next
            }
        }
    }

    /**
     * Best-effort removal when the wallet itself is removed. Synchronous,
     * and failures are swallowed.
     */
    fun withdrawForRemoval(key: SigningKey?, address: String?, identity: String?) {
        // This runs on the calling thread and leaves state, busy and the stored endpoint
        // untouched.
        val record = store.read()
        if (key != null && address != null && identity != null && record.publishedEndpoint != null) {
            runCatching {
                api.unsubscribe(claim(record, record.publishedEndpoint, address, identity), key)
            }
        }
        runCatching { UnifiedPush.unregister(context, network.pushInstance) }
    }

    /**
     * Publish the current endpoint, signed by the given key, when the store
     * says it still needs publishing for this address and identity.
     */
    fun publishIfNeeded(key: SigningKey, address: String, identity: String) {
        busy = true
        background.execute {
            val record = store.read()
            val endpoint = record.endpoint
            // Nothing needs publishing: busy is cleared, and state is left as it was.
            if (endpoint == null || !store.needsPublishing(address, identity)) {
                main.execute { busy = false }
                return@execute
            }
            // This is checked before signing, so an endpoint without keys never reaches the
            // gateway.
            if (record.p256dh == null || record.auth == null) {
                // Without encryption keys the endpoint cannot receive
                // payloads; record the failure instead of publishing.
                store.rememberFailure(NO_KEYS)
                val next = read()
                main.execute {
                    busy = false
                    state = next
                }
                return@execute
            }
            try {
                api.subscribe(claim(record, endpoint, address, identity), key)
                // The endpoint is recorded as published only after subscribe returns without
                // throwing.
                store.rememberPublished(endpoint, address, identity)
            } catch (e: Exception) {
                store.rememberFailure(describe(e))
            }
            val next = read()
            main.execute {
                busy = false
                state = next
            }
        }
    }

    /**
     * The timestamp is in whole seconds, e.g. 12_345_678 ms gives 12_345.
     */
    private fun claim(
        record: PushEndpointStore.Record,
        endpoint: String?,
        address: String,
        identity: String,
    ) = PushSubscription.Claim(
        identity,
        address,
        endpoint.orEmpty(),
        record.p256dh,
        record.auth,
        System.currentTimeMillis() / 1000,
    )

    private fun read(): State {
        val record = store.read()
        // Is there anywhere an endpoint could go right now? This app's own
        // package does not count as a distributor.
        val available = UnifiedPush.getDistributors(context).any { it != context.packageName }
        val distributor = UnifiedPush.getAckDistributor(context)?.let(::label)
        return when {
            // ServerOff wins only while there is no endpoint. An existing endpoint keeps its own
            // status so it is not hidden.
            vapidCheckFailed && record.endpoint == null -> State.ServerOff
            distributor == null && !available -> State.NoDistributor
            distributor == null -> record.failure?.let { State.Failed(it) } ?: State.Available
            record.endpoint == null -> record.failure?.let { State.Failed(it) }
                ?: State.Waiting(distributor)
            // On means the current endpoint is the one published.
            record.endpoint == record.publishedEndpoint && record.publishedIdentity != null ->
                State.On(distributor)
            else -> State.Unpublished(distributor, record.failure)
        }
    }

    private fun label(packageName: String): String = try {
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        context.packageManager.getApplicationLabel(info).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        // An app that has since been removed shows its package name.
        packageName
    }

    /**
     * Exceptions with no message are recorded by their class name.
     */
    private fun describe(e: Exception): String = e.message ?: e.javaClass.simpleName

    private companion object {
        const val NO_KEYS = "NO_ENCRYPTION_KEYS"
    }
}
