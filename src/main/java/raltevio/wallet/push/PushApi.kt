package raltevio.wallet.push

import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.optionalString

/**
 * Thin client for the push endpoints. Publishing and removing a subscription
 * are both signed with the wallet's own key.
 */
class PushApi(private val http: Http = Http()) {

    /**
     * Whether the gateway has push enabled at all, and under which key. A
     * 503 is a deployment that simply does not run push — not a failure to
     * report.
     */
    fun vapidPublicKey(): String? = try {
        // A key that fails the pattern is treated like no key, so a malformed reply reads as push
        // being off rather than as an error.
        optionalString(http.getJson(VAPID_PATH), "vapid_public_key")?.takeIf { it.matches(VAPID) }
    } catch (rejected: ApiException.Rejected) {
        // Only 503 means 'no push'. Every other rejection still reaches the caller.
        if (rejected.status == SERVICE_UNAVAILABLE) null else throw rejected
    }

    fun subscribe(claim: PushSubscription.Claim, key: SigningKey) {
        // Subscribing and removing sign different claims, so each signature only covers its own
        // request.
        val signature = key.signMessage(PushSubscription.registrationClaim(claim))
        http.postJson(SUBSCRIBE_PATH, PushSubscription.registerBody(claim, signature))
    }

    fun unsubscribe(claim: PushSubscription.Claim, key: SigningKey) {
        val signature = key.signMessage(PushSubscription.removalClaim(claim))
        http.postJson(REMOVE_PATH, PushSubscription.removeBody(claim, signature))
    }

    companion object {
        const val VAPID_PATH = "/push/vapid-public-key"
        const val SUBSCRIBE_PATH = "/push/subscriptions"
        const val REMOVE_PATH = "/push/subscriptions/remove"
        private const val SERVICE_UNAVAILABLE = 503

        // A VAPID public key is a 65-byte uncompressed P-256 point.
        private val VAPID = Regex("^[A-Za-z0-9_-]{80,100}={0,2}$")
    }
}
