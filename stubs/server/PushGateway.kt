// Stand-in servers (stubs/server): the platform's push gateway and the stand-in
// distributor's server, the seam that stubs/unifiedpush/UnifiedPush.kt reads at its top:
//   POST /v1/push/distributor      -> a new endpoint URL (text)
//   GET  /v1/push/endpoints/<id>   -> the oldest message not yet fetched (waiting a while), 204 when
//                                     none came, 404 once the endpoint has ended
//   POST /v1/push/endpoints/<id>   a Web Push message for it; DELETE ends it
// The gateway keeps the subscriptions the app signs (the claim of push/PushSubscription.kt, checked
// against the identity's card on the ledger) and delivers each notification to them encrypted as
// Web Push (RFC 8291, aes128gcm of RFC 8188, one record).
package stubs.server

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import raltevio.wallet.net.Json

class PushGateway(private val ledger: Ledger) {
    private class Subscription(val identity: String, val endpoint: String, val p256dh: ByteArray, val auth: ByteArray)

    private val vapid: KeyPair = ecKeyPair()
    private val subscriptions = LinkedHashMap<String, Subscription>()
    /** The distributor's endpoints: what was posted to each and not yet fetched. */
    private val endpoints = ConcurrentHashMap<String, LinkedBlockingQueue<ByteArray>>()

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /push/vapid-public-key" to { _ -> mapOf("vapid_public_key" to B64Url.encode(point(vapid.public as ECPublicKey))) },
        "POST /push/subscriptions" to { call -> subscribe(call, remove = false) },
        "POST /push/subscriptions/remove" to { call -> subscribe(call, remove = true) },
    )

    /** Checks the signed claim of a registration or removal, then keeps or drops the subscription. */
    private fun subscribe(call: Call, remove: Boolean): Map<String, Any?> {
        val b = call.body
        val identity = b.address("identity")
        val authority = b.address("authority")
        val endpoint = b.text("endpoint")
        val issuedAt = b.whole("issued_at")
        if (Math.abs(Product.now() - issuedAt) > CLAIM_SECONDS) refuse(400, "CLAIM_EXPIRED", "'issued_at' is not now")
        val lines = mutableListOf("Raltevio push subscription", "Action: ${if (remove) "remove" else "register"}",
            "Identity: $identity", "Key: $authority", "Endpoint: ${digest(endpoint)}")
        if (!remove) lines += "Keys: ${digest(b.text("p256dh"), b.text("auth"))}"
        lines += "Issued At: $issuedAt"
        val signature = runCatching { Base58.decode(b.text("signature")) }.getOrNull() ?: refuse(400, "BAD_REQUEST", "'signature' is not base58")
        if (!Crypto.verify(Base58.decode(authority), lines.joinToString("\n").toByteArray(), signature)) refuse(401, "BAD_SIGNATURE", "the claim's signature does not verify")
        val card = Product.Card.read(ledger.account(identity))
        if (card == null || authority !in card.authorities()) refuse(403, "NOT_AUTHORITY", "that key does not act for this identity")
        if (remove) {
            if (subscriptions[endpoint]?.identity == identity) subscriptions.remove(endpoint)
        } else {
            val p256dh = B64Url.decode(b.text("p256dh"), "p256dh").takeIf { it.size == 65 && it[0] == 4.toByte() }
                ?: refuse(400, "BAD_REQUEST", "'p256dh' is not an uncompressed P-256 point")
            val auth = B64Url.decode(b.text("auth"), "auth").takeIf { it.size == 16 } ?: refuse(400, "BAD_REQUEST", "'auth' is not 16 bytes")
            subscriptions[endpoint] = Subscription(identity, endpoint, p256dh, auth)
        }
        return emptyMap()
    }

    /** Sends [payload] to every subscription of [identity]. */
    fun deliver(identity: String, payload: Map<String, Any?>) {
        val plain = Json.encode(payload).toByteArray()
        for (s in subscriptions.values.filter { it.identity == identity }) {
            // Every endpoint is this distributor's: no other host is reached.
            endpoints[s.endpoint.removePrefix(endpointUrl(""))]?.put(encrypt(s.p256dh, s.auth, plain))
        }
    }

    // The distributor's side, which answers in plain bytes rather than JSON.

    /** Whether [call] is the distributor's; if so it is answered. */
    fun distributor(call: Call): Boolean {
        val id = call.path.removePrefix(ENDPOINTS).takeIf { it != call.path && '/' !in it }
        when {
            call.path == DISTRIBUTOR && call.method == "POST" -> {
                val created = B64Url.encode(Crypto.randomBytes(24))
                endpoints[created] = LinkedBlockingQueue()
                call.replyRaw(200, endpointUrl(created).toByteArray(), "text/plain")
            }
            id == null -> return false
            endpoints[id] == null -> call.replyRaw(404, null)
            call.method == "GET" -> {
                val message = endpoints[id]?.poll(WAIT_SECONDS, TimeUnit.SECONDS)
                if (message == null) call.replyRaw(204, null) else call.replyRaw(200, message)
            }
            call.method == "POST" -> { endpoints[id]?.put(call.exchange.requestBody.readAllBytes()); call.replyRaw(201, null) }
            call.method == "DELETE" -> { endpoints.remove(id); call.replyRaw(200, null) }
            else -> call.replyRaw(405, null)
        }
        return true
    }

    private fun endpointUrl(id: String) = "https://${StandIns.API_HOST}$ENDPOINTS$id"

    /** RFC 8291: [plain] encrypted to the subscriber's keys, in one aes128gcm record. */
    private fun encrypt(p256dh: ByteArray, auth: ByteArray, plain: ByteArray): ByteArray {
        val ephemeral = ecKeyPair()
        val sender = point(ephemeral.public as ECPublicKey)
        val params = (ephemeral.public as ECPublicKey).params
        val receiver = KeyFactory.getInstance("EC").generatePublic(
            ECPublicKeySpec(ECPoint(BigInteger(1, p256dh.copyOfRange(1, 33)), BigInteger(1, p256dh.copyOfRange(33, 65))), params),
        )
        val secret = KeyAgreement.getInstance("ECDH").run { init(ephemeral.private); doPhase(receiver, true); generateSecret() }
        val ikm = expand(hmac(auth, secret), "WebPush: info\u0000".toByteArray() + p256dh + sender, 32)
        val salt = Crypto.randomBytes(16)
        val prk = hmac(salt, ikm)
        val cek = expand(prk, "Content-Encoding: aes128gcm\u0000".toByteArray(), 16)
        val nonce = expand(prk, "Content-Encoding: nonce\u0000".toByteArray(), 12)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, nonce))
            doFinal(plain + LAST_RECORD)
        }
        return salt + ByteBuffer.allocate(4).putInt(RECORD_SIZE).array() + byteArrayOf(sender.size.toByte()) + sender + sealed
    }

    private companion object {
        const val DISTRIBUTOR = "/v1/push/distributor"
        const val ENDPOINTS = "/v1/push/endpoints/"
        const val WAIT_SECONDS = 20L
        const val CLAIM_SECONDS = 600L
        const val RECORD_SIZE = 4096
        const val LAST_RECORD: Byte = 2

        fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        /** The uncompressed point: 4, then x and y in 32 bytes each. */
        fun point(key: ECPublicKey): ByteArray = byteArrayOf(4) + fixed(key.w.affineX) + fixed(key.w.affineY)

        fun fixed(v: BigInteger): ByteArray = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

        fun expand(prk: ByteArray, info: ByteArray, length: Int) = hmac(prk, info + 1.toByte()).copyOf(length)

        /** Lower-case hex SHA-256 over the parts, a zero byte between them (push/PushSubscription.kt). */
        fun digest(vararg parts: String): String = MessageDigest.getInstance("SHA-256").run {
            parts.forEachIndexed { i, p -> if (i > 0) update(0); update(p.toByteArray()) }
            digest().joinToString("") { "%02x".format(it) }
        }
    }
}
