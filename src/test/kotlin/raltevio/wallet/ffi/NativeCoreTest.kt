package raltevio.wallet.ffi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/**
 * The bindings' own runtime over the native core (the stand-in in stubs/ffi): the library loads
 * with the contract version and checksums the bindings expect, and the core's errors reach the app
 * as their Kotlin exceptions, fields and all.
 */
class NativeCoreTest {
    // Loads the library and checks its contract version and checksums against the bindings.
    @Before
    fun load() = uniffiEnsureInitialized()

    private inline fun <reified E : Exception> refused(call: () -> Unit): E =
        try { call(); fail("not refused"); throw AssertionError() } catch (e: Exception) {
            assertTrue("${e::class.simpleName}: ${e.message}", e is E); e as E
        }

    private fun firstAddress(phrase: String): String =
        Seed.importPhrase(phrase, passphrase = "").use { seed -> seed.deriveSolanaKey(0u).use { it.publicKey() } }

    private val abandon = List(11) { "abandon" }

    @Test
    fun badPhrasesAreRefusedAsTheAppTellsThem() {
        val word = refused<KeyException.UnknownWord> { firstAddress((abandon.drop(1) + "abandonn" + "about").joinToString(" ")) }
        assertEquals(11u, word.position)
        refused<KeyException.BadChecksum> { firstAddress((abandon + "abandon").joinToString(" ")) }
        assertEquals(11u, refused<KeyException.WrongWordCount> { firstAddress(abandon.joinToString(" ")) }.count)
    }
}
