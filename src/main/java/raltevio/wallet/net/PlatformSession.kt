package raltevio.wallet.net

import java.net.URI
import java.net.URISyntaxException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.signer.SoftwareSigner
import raltevio.wallet.signer.TextSignature
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.verify.Base58

/**
 * A sign-in with the platform, held for as long as the process lives and one at a time: signing in with another
 * signer replaces the session that was held.
 */
class PlatformSession(
    private val http: Http = Http(),
    private val apiBase: String = Endpoints.current.apiBase,
    private val platformOrigin: String = raltevio.wallet.portfolio.Endpoints.PLATFORM_ORIGIN,
) {
    @Volatile
    var current: Session? = null
        private set

    /** Called with the session every time one is held, whether signed in for, updated or adopted. */
    @Volatile
    var onSession: ((Session) -> Unit)? = null

    private fun hold(session: Session): Session {
        current = session
        onSession?.invoke(session)
        return session
    }

    /** The session for a key, signed with a software signer. */
    fun forKey(key: SigningKey): Session = forSigner(SoftwareSigner(key))

    /**
     * The session for a signer, signing in only when there is none (or the other wallet's) to hand out.
     */
    @Synchronized
    fun forSigner(signer: TextSigner): Session {
        val pubkey = signer.address
        current?.let {
            val held = it.signer == pubkey
            if (held) return it
        }
        val challenge = http.postJson("/auth/challenge", mapOf("wallet_address" to pubkey))
        val nonce = challenge.requireString("nonce")
        val message = challenge.requireString("message")
        checkMessage(message, pubkey, nonce)
        val signature = signer.signText(message)
        val body =
            buildMap {
                put("wallet_address", pubkey)
                put("message", message)
                put("signature", Base58.encode(signature.signature))
                put("nonce", nonce)
                signature.format.wire?.let { put("signature_format", it) }
            }
        val answer = http.postJsonWithSession("/auth/verify", body, null)
        val cookie = answer.sessionCookie ?: throw JsonException("the sign-in set no session")
        return hold(Session(cookie, answer.body.requireString("wallet_address"), pubkey))
    }

    /**
     * Takes the cookie a request answered with, when it differs from the one held.
     */
    @Synchronized
    fun update(cookie: String?) {
        val held = current
        cookie ?: return
        held ?: return
        if (held.cookie == cookie) return
        hold(held.copy(cookie = cookie))
    }

    /** Runs a call with the signer's session cookie, signing in first if no session is held. */
    fun <T> signedIn(key: SigningKey, call: (String) -> T): T = signedIn(SoftwareSigner(key), call)

    fun <T> signedIn(signer: TextSigner, call: (String) -> T): T {
        val cookie = forSigner(signer).cookie
        return try {
            call(cookie)
        } catch (e: ApiException.Rejected) {
            if (e.status != UNAUTHORIZED) throw e
            // The session was refused, so sign in afresh and try the call once more.
            clear()
            call(forSigner(signer).cookie)
        }
    }

    /**
     * Takes a session the device already holds, rather than signing in for one.
     */
    @Synchronized
    fun adopt(
        cookie: String,
        wallet: String,
        signer: String,
    ) {
        hold(Session(cookie, wallet, signer))
    }

    /**
     * Whether the platform still accepts a session: `false` on a 401, `null` when the platform could not tell.
     */
    fun alive(session: Session): Boolean? {
        return try {
            http.getJsonWithSession("/auth/me", session.cookie)
            true
        } catch (e: ApiException.Rejected) {
            if (e.status == UNAUTHORIZED) false else null
        } catch (e: ApiException) {
            null
        }
    }

    /** Forgets a session, if it is the one held. */
    @Synchronized
    fun drop(session: Session) {
        if (current == session) current = null
    }

    /** Forgets the session. */
    @Synchronized
    fun clear() {
        current = null
    }

    /** Refuses a sign-in message that is not for an allowed origin, this key and this nonce. */
    @Throws(URISyntaxException::class, NotASignIn::class)
    internal fun checkMessage(
        message: String,
        address: String,
        nonce: String,
    ) {
        val lines = message.split("\n")
        if (lines.size != 5) throw NotASignIn("the message is not five lines")
        if (!lines[0].endsWith(" wants you to sign in with your Solana account:")) throw NotASignIn("the first line is not a sign-in")
        val origin = lines[0].removeSuffix(" wants you to sign in with your Solana account:")
        if (origin !in allowedOrigins()) throw NotASignIn("the sign-in is for $origin")
        if (lines[1] != address) throw NotASignIn("the sign-in names another key")
        if (lines[2].isNotEmpty()) throw NotASignIn("the third line is not empty")
        if (lines[3] != "Nonce: $nonce") throw NotASignIn("the nonce is not the one issued")
        if (!lines[4].matches(ISSUED_AT)) throw NotASignIn("the last line is not a time")
    }

    @Throws(URISyntaxException::class)
    private fun allowedOrigins(): Set<String> {
        val origin = URI(apiBase).let { "${it.scheme}://${it.authority}" }
        return setOf(origin, platformOrigin.trimEnd('/'))
            .filter { it.startsWith("https://") || it.startsWith("http://127.0.0.1") }
            .toSet()
    }

    data class Session(val cookie: String, val wallet: String, val signer: String)

    /** A sign-in message this wallet refuses to sign. */
    class NotASignIn(reason: String) : Exception("refusing to sign: $reason")

    private companion object {
        const val UNAUTHORIZED = 401
        val ISSUED_AT = Regex("^Issued At: [0-9]{1,12}$")
    }
}
