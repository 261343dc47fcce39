package raltevio.wallet.account

import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.net.PlatformSession
import stubs.server.StandIns

/** Usernames through the app's account client against the stand-in platform. */
class HttpAccountApiTest {
    init {
        StandIns.start()
    }

    @Test
    fun aNameAnotherIdentityHoldsIsRefusedAsTaken() {
        val api = HttpAccountApi()
        val name = "name-" + ('a'..'z').shuffled().take(12).joinToString("")
        SigningKey.generate().use { first ->
            SigningKey.generate().use { second ->
                val sessions = listOf(first, second).map { key ->
                    StandIns.registerIdentity(key.publicKey())
                    PlatformSession().forKey(key).cookie
                }
                // Surrounding spaces and upper case are treated as the same name: available before
                // the claim, taken after it.
                assertTrue(api.usernameAvailable(" $name "))
                api.claimUsername(name, sessions[0])
                assertFalse(api.usernameAvailable(name.uppercase()))
                assertThrows(UsernameTaken::class.java) { api.claimUsername(name, sessions[1]) }
            }
        }
    }
}
