// Stand-in for the UnifiedPush connector, which is not served here (README, Stand-ins): the
// members push/PushController.kt calls, over one stand-in distributor that is not an app on the
// device but this code, talking to its server through a small seam that the push stand-in server
// (stubs/server) serves. The server is at the setting `unifiedpush.distributor` (a system
// property; by default on the push gateway's host):
//   POST <distributor>       body: the VAPID key or nothing  -> 2xx, body: a new endpoint URL
//   GET  <endpoint>          -> 200 with the oldest message posted to the endpoint and not yet
//                               fetched, or 204 when there is none (it may wait a while first);
//                               404 or 410 once the endpoint has ended
//   DELETE <endpoint>        ends the endpoint
// The app's gateway POSTs Web Push messages to the endpoint; the distributor fetches them and the
// connector decrypts them with the endpoint's keys (WebPush.kt) for the app's PushService.
// Registrations last as long as the process; the chosen distributor is kept in preferences.
package org.unifiedpush.android.connector

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

object UnifiedPush {
    const val ACTION_PUSH_EVENT = "org.unifiedpush.android.connector.PUSH_EVENT"

    /** The package name the one distributor goes by. */
    const val DISTRIBUTOR = "org.unifiedpush.distributor.standin"

    private const val PREFERENCES = "unifiedpush.connector"
    private const val ACK_DISTRIBUTOR = "distributor"
    private const val INSTANCES = "instances"
    private const val DEFAULT_SERVER = "https://api-dev.ledgerline.example/v1/push/distributor"
    private const val POLL_PAUSE_MILLIS = 1_000L
    private const val TIMEOUT_MILLIS = 40_000

    private class Registration(val endpoint: String, val keys: WebPushKeys) {
        @Volatile
        var open = true
    }

    private val registrations = ConcurrentHashMap<String, Registration>()

    fun getDistributors(context: Context): List<String> = listOf(DISTRIBUTOR)

    fun getAckDistributor(context: Context): String? = preferences(context).getString(ACK_DISTRIBUTOR, null)

    /** With one distributor there is nothing to choose: it is taken. */
    fun tryUseCurrentOrDefaultDistributor(context: Context, callback: (Boolean) -> Unit) {
        preferences(context).edit().putString(ACK_DISTRIBUTOR, DISTRIBUTOR).apply()
        callback(true)
    }

    /**
     * Gets [instance] an endpoint, or hands back the one it has, through the app's PushService.
     * [messageForDistributor] would be shown by a distributor app; this one has no screen.
     */
    fun register(context: Context, instance: String, messageForDistributor: String? = null, vapid: String? = null) {
        val app = context.applicationContext
        val preferences = preferences(app)
        preferences.edit()
            .putStringSet(INSTANCES, preferences.getStringSet(INSTANCES, emptySet()).orEmpty() + instance)
            .apply()
        thread(isDaemon = true, name = "unifiedpush-$instance") {
            val service = service(app) ?: return@thread
            val created: Registration
            synchronized(registrations) {
                registrations[instance]?.let { existing ->
                    deliver { service.onNewEndpoint(PushEndpoint(existing.endpoint, existing.keys.publicKeySet), instance) }
                    return@thread
                }
                created = try {
                    Registration(newEndpoint(vapid), WebPushKeys())
                } catch (e: IOException) {
                    val reason = if (e is Refused) FailedReason.INTERNAL_ERROR else FailedReason.NETWORK
                    deliver { service.onRegistrationFailed(reason, instance) }
                    return@thread
                }
                registrations[instance] = created
            }
            deliver { service.onNewEndpoint(PushEndpoint(created.endpoint, created.keys.publicKeySet), instance) }
            fetchUntilEnded(service, instance, created)
        }
    }

    /** Ends [instance]'s endpoint; the last instance gone, the distributor is no longer chosen. */
    fun unregister(context: Context, instance: String) {
        val app = context.applicationContext
        val preferences = preferences(app)
        val left = preferences.getStringSet(INSTANCES, emptySet()).orEmpty() - instance
        val editor = preferences.edit().putStringSet(INSTANCES, left)
        if (left.isEmpty()) editor.remove(ACK_DISTRIBUTOR)
        editor.apply()
        val registration = registrations.remove(instance) ?: return
        registration.open = false
        thread(isDaemon = true, name = "unifiedpush-$instance-end") {
            // The server may be gone already; the endpoint ends here either way.
            runCatching { request("DELETE", registration.endpoint).disconnect() }
            service(app)?.let { deliver { it.onUnregistered(instance) } }
        }
    }

    private fun fetchUntilEnded(service: PushService, instance: String, registration: Registration) {
        while (registration.open) {
            val connection = try {
                request("GET", registration.endpoint)
            } catch (e: IOException) {
                Thread.sleep(POLL_PAUSE_MILLIS)
                continue
            }
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val body = connection.inputStream.use { it.readBytes() }
                        val plain = registration.keys.decrypt(body)
                        val message = PushMessage(plain ?: body, decrypted = plain != null)
                        if (registration.open) deliver { service.onMessage(message, instance) }
                    }
                    HttpURLConnection.HTTP_NOT_FOUND, HttpURLConnection.HTTP_GONE -> {
                        // The server ended the endpoint.
                        if (registrations.remove(instance, registration)) deliver { service.onUnregistered(instance) }
                        return
                    }
                    else -> Thread.sleep(POLL_PAUSE_MILLIS)
                }
            } catch (e: IOException) {
                Thread.sleep(POLL_PAUSE_MILLIS)
            } finally {
                connection.disconnect()
            }
        }
    }

    private class Refused(status: Int) : IOException("the distributor's server answered $status")

    private fun newEndpoint(vapid: String?): String {
        val connection = request("POST", System.getProperty("unifiedpush.distributor", DEFAULT_SERVER))
        try {
            connection.doOutput = true
            connection.outputStream.use { it.write(vapid.orEmpty().toByteArray()) }
            if (connection.responseCode !in 200..299) throw Refused(connection.responseCode)
            return connection.inputStream.use { it.readBytes() }.decodeToString().trim()
        } finally {
            connection.disconnect()
        }
    }

    private fun request(method: String, url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MILLIS
            readTimeout = TIMEOUT_MILLIS
        }

    /** The app's PushService, found as Android finds it: by the action in the manifest. */
    private fun service(context: Context): PushService? {
        val intent = Intent(ACTION_PUSH_EVENT).setPackage(context.packageName)
        val name = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo?.name ?: return null
        return (Class.forName(name).getDeclaredConstructor().newInstance() as PushService).attach(context)
    }

    /** A service hears its events on the main thread. */
    private fun deliver(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
