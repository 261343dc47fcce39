// Stand-in for the UnifiedPush connector, which is not served here (README, Stand-ins): the
// endpoint's Web Push keys and the decryption of what is posted to it (RFC 8291 with the
// aes128gcm content coding of RFC 8188, one record), written from those RFCs.
package org.unifiedpush.android.connector

import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.unifiedpush.android.connector.data.PublicKeySet

/** A P-256 key pair and an auth secret, made when an endpoint is. */
internal class WebPushKeys {
    private val keyPair: KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val auth = ByteArray(AUTH_BYTES).also { SecureRandom().nextBytes(it) }
    private val publicKey = point(keyPair.public as ECPublicKey)

    val publicKeySet = PublicKeySet(base64(publicKey), base64(auth))

    /** The plain text of [body], or null when it is not a message encrypted to these keys. */
    fun decrypt(body: ByteArray): ByteArray? =
        try {
            val buffer = ByteBuffer.wrap(body)
            val salt = ByteArray(SALT_BYTES).also { buffer.get(it) }
            buffer.int // the record size: a push message is a single record
            val senderKey = ByteArray(buffer.get().toInt() and 0xFF).also { buffer.get(it) }
            val ciphertext = ByteArray(buffer.remaining()).also { buffer.get(it) }

            val secret = KeyAgreement.getInstance("ECDH").run {
                init(keyPair.private)
                doPhase(publicKey(senderKey), true)
                generateSecret()
            }
            val ikm = expand(hmac(auth, secret), "WebPush: info\u0000".toByteArray() + publicKey + senderKey, 32)
            val prk = hmac(salt, ikm)
            val cek = expand(prk, "Content-Encoding: aes128gcm\u0000".toByteArray(), 16)
            val nonce = expand(prk, "Content-Encoding: nonce\u0000".toByteArray(), 12)
            val padded = Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(cek, "AES"), GCMParameterSpec(128, nonce))
                doFinal(ciphertext)
            }
            // The last record ends in the delimiter 2, then any zero padding.
            val end = padded.indexOfLast { it.toInt() != 0 }
            if (end < 0 || padded[end].toInt() != LAST_RECORD) null else padded.copyOf(end)
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: RuntimeException) {
            null
        }

    private fun publicKey(point: ByteArray): ECPublicKey {
        require(point.size == POINT_BYTES && point[0].toInt() == UNCOMPRESSED)
        val x = BigInteger(1, point.copyOfRange(1, 33))
        val y = BigInteger(1, point.copyOfRange(33, 65))
        val params = (keyPair.public as ECPublicKey).params
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params)) as ECPublicKey
    }

    private companion object {
        const val AUTH_BYTES = 16
        const val SALT_BYTES = 16
        const val POINT_BYTES = 65
        const val UNCOMPRESSED = 4
        const val LAST_RECORD = 2

        /** The uncompressed point: 4, then x and y, 32 bytes each. */
        fun point(key: ECPublicKey): ByteArray =
            byteArrayOf(UNCOMPRESSED.toByte()) + fixed(key.w.affineX) + fixed(key.w.affineY)

        fun fixed(value: BigInteger): ByteArray = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec(key, "HmacSHA256"))
                doFinal(data)
            }

        /** HKDF-Expand for at most one block. */
        fun expand(prk: ByteArray, info: ByteArray, length: Int) = hmac(prk, info + 1.toByte()).copyOf(length)

        fun base64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
