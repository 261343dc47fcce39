/*
 * Enrols a password for a fresh key as the app does, then signs in by username and password and
 * expects the same key back, while a wrong password throws LoginFailed. enrol keeps a fixed order:
 * register the identity, start registration locally, send its request, finish with the server's
 * response, prove the key with a signature over the enrolment proof, then seal the key into an
 * envelope and store it under a session.
 */
package raltevio.wallet.doors

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import raltevio.wallet.account.HttpAccountApi
import raltevio.wallet.ffi.OpaqueException
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.sealPasswordEnvelope
import raltevio.wallet.ffi.startPasswordRegistration
import raltevio.wallet.net.Http
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.net.RaltevioApi
import raltevio.wallet.net.requireString
import raltevio.wallet.verify.Base58
import raltevio.wallet.verify.VerificationApi
import stubs.server.StandIns

/** The password door against the stand-in platform: the key stored in the key vault comes back. */
class RaltevioLoginTest {
    init {
        StandIns.start()
    }

    @Test
    fun theRightPasswordOpensTheStoredKeyAndAWrongOneDoesNot() {
        val name = "door-" + ('a'..'z').shuffled().take(12).joinToString("")
        SigningKey.generate().use { key ->
            enrol(key, name, "correct horse battery")
            // Spaces around the username still sign in.
            val result = RaltevioLogin().signIn(" $name ", "correct horse battery")
            result.key.use { assertEquals(key.publicKey(), it.publicKey()) }
            assertEquals(key.publicKey(), result.walletAddress)
            assertThrows(OpaqueException.LoginFailed::class.java) { RaltevioLogin().signIn(name, "wrong horse battery") }
        }
    }

    companion object {
        /** Registers [password] for [key]'s new identity and stores its envelope, as an enrolment does. */
        fun enrol(key: SigningKey, username: String, password: String) {
            val registered = StandIns.registerIdentity(key.publicKey(), username)
            val http = Http()
            // The local start of registration: its request goes to the server, and its
            // registration state is finished with the reply.
            val start = startPasswordRegistration(password)
            val issued = http.postJson(
                "/auth/password/enrol/start",
                mapOf("request" to RaltevioApi.base64Url(start.request), "wallet_address" to key.publicKey()),
            ).requireString("response")
            val bytes = RaltevioApi.decodeBase64Url(issued, "response")
            // finish takes a direct ByteBuffer, so the decoded bytes are copied into one and
            // flipped back to position 0 so that all of them are read.
            val finished = start.registration.finish(ByteBuffer.allocateDirect(bytes.size).put(bytes).flip() as ByteBuffer)
            // The proof ties the enrolment token to this key, and its Base58 signature goes with
            // the finish request.
            val proof = VerificationApi.enrolmentProofMessage(registered.enrolmentToken, key.publicKey())
            http.postJson(
                "/auth/password/enrol/finish",
                mapOf(
                    "upload" to RaltevioApi.base64Url(finished.upload),
                    "wallet_address" to key.publicKey(),
                    "signature" to Base58.encode(key.signMessage(proof.toByteArray())),
                    "enrolment_token" to registered.enrolmentToken,
                ),
            )
            // The export key from finishing seals the signing key for the identity, and signIn
            // later opens this envelope.
            val envelope = sealPasswordEnvelope(key, finished.exportKey, registered.identity)
            HttpAccountApi().storePasswordEnvelope(registered.identity, envelope, PlatformSession().forKey(key).cookie)
        }
    }
}
