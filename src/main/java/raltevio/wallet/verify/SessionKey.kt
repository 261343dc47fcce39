/*
 * Wraps a native signing key for one session: generate creates it, its public key is exposed raw
 * and as base64url, and sign delegates to it until close releases it.
 */
package raltevio.wallet.verify

import raltevio.wallet.ffi.KeyException
import raltevio.wallet.ffi.SigningKey

/** Generates and signs with the session key. */
class SessionKey private constructor(private val key: SigningKey) : AutoCloseable {

    /** The public key itself, 32 bytes. */
    val publicKey: ByteArray = Base58.decode32(key.publicKey())

    val publicKeyBase64Url: String = Base64Url.encode(publicKey)

    fun sign(bytes: ByteArray): ByteArray = key.signMessage(bytes)

    override fun close() = key.close()

    companion object {
        @Throws(KeyException::class)
        fun generate(): SessionKey = SessionKey(SigningKey.generate())
    }
}
