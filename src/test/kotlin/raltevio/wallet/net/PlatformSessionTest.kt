package raltevio.wallet.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import stubs.server.StandIns

/** Signing in with the platform (the devnet config the app starts on) against the stand-in servers. */
class PlatformSessionTest {
    init {
        StandIns.start()
    }

    @Test
    fun signInGivesASessionThatTheMeEndpointAccepts() {
        SigningKey.generate().use { key ->
            val platform = PlatformSession()
            val session = platform.forKey(key)
            assertEquals(key.publicKey(), session.wallet)
            assertEquals(true, platform.alive(session))
            assertEquals(false, platform.alive(session.copy(cookie = "not-a-session")))
        }
    }

    @Test
    fun aRefusedSessionIsSignedInAgainAndTheCallRetriedOnce() {
        SigningKey.generate().use { key ->
            val platform = PlatformSession()
            platform.forKey(key)
            // The servers forget every session, so the held cookie now answers 401.
            StandIns.reset()
            val cookies = mutableListOf<String>()
            val wallet = platform.signedIn(key) { cookie ->
                cookies += cookie
                Http().getJsonWithSession("/auth/me", cookie).body["wallet_address"]
            }
            assertEquals(key.publicKey(), wallet)
            // One refused cookie and one fresh cookie: the call was retried exactly once.
            assertEquals(2, cookies.size)
            assertNotEquals(cookies[0], cookies[1])
        }
    }
}
