package raltevio.wallet.doors

import raltevio.wallet.ffi.EnvelopeException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.openPasswordEnvelope
import raltevio.wallet.ffi.startPasswordLogin
import raltevio.wallet.net.RaltevioApi
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Raltevio sign-in: a password login against the service, then the
 * password envelope from the key vault is opened to recover the
 * signing key.
 *
 * [PASSWORD_FACTOR] is the only wrap factor this door accepts.
 */
class RaltevioLogin(private val api: RaltevioApi = RaltevioApi()) {
    fun signIn(username: String, password: String): Result {
        // The finish step yields BOTH the identity and the unlock token
        // that gates the identity's record
        val start = startPasswordLogin(password)
        // use closes the login handle once finish has run. Only the session and the finish
        // response leave the block.
        val resolution = start.login.use { login ->
            val started = api.passwordLoginStart(username, start.request)
            val session = login.finish(directBuffer(started.response))
            val finished = try {
                api.passwordLoginFinish(started.state, session.finalization)
            } catch (e: Throwable) {
                session.exportKey.close()
                throw e
            }
            session to finished
        }
        // The export key is closed when this block ends, including when the factor check or the
        // unwrap throws.
        return resolution.first.exportKey.use { key ->
            val envelope = api.keyvaultLookup(resolution.second.identity, resolution.second.unlockToken)
            // This door only opens the password wrap. Refuse anything
            // else BEFORE any unwrap work
            if (envelope.factor != PASSWORD_FACTOR) {
                // Checking before openPasswordEnvelope means the export key is never handed to a
                // non-password wrap.
                throw EnvelopeException.Malformed(
                    "the key vault returned a '${envelope.factor}' wrap for the password door",
                )
            }
            val opened = openPasswordEnvelope(
                blob = envelope.blob,
                wrap = envelope.wrap,
                kdf = envelope.kdf,
                envelopeVersion = envelope.envelopeVersion.toUInt(),
                exportKey = key,
                identityAddress = envelope.identityAddress,
            )
            // Only the key is needed; the DEK is closed right away.
            opened.dek.close()
            // Ownership of opened.key passes to the caller, who must close it.
            Result(
                key = opened.key,
                identityAddress = envelope.identityAddress,
                walletAddress = envelope.walletAddress,
            )
        }
    }

    class Result(
        val key: SigningKey,
        val identityAddress: String,
        val walletAddress: String,
    )

    private companion object {
        const val PASSWORD_FACTOR: kotlin.String = "password"
    }
}

/**
 * Copies into a direct buffer and flips it so position is 0 and limit is the size. The cast to
 * Buffer avoids the covariant ByteBuffer.flip overload, missing on older runtimes.
 */
private fun directBuffer(bytes: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); (this as Buffer).flip() }
