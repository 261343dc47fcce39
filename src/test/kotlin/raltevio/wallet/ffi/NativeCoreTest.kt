package raltevio.wallet.ffi

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import raltevio.wallet.doors.NewWallet

/** The native core (the stand-in in stubs/ffi) through the bindings, called as the app calls them. */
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
    fun aNewPhraseImportsBackToTheSameAddress() {
        NewWallet.generate().use { wallet ->
            val address = wallet.deriveKey().use { it.publicKey() }
            val phrase = wallet.takePhrase()!!
            assertEquals(12, phrase.size)
            assertEquals(address, firstAddress(phrase.joinToString(" ")))
        }
    }

    @Test
    fun theBip39TestPhraseGivesItsKnownAddress() {
        assertEquals("HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk", firstAddress((abandon + "about").joinToString(" ")))
    }

    @Test
    fun badPhrasesAreRefusedAsTheAppTellsThem() {
        val word = refused<KeyException.UnknownWord> { firstAddress((abandon.drop(1) + "abandonn" + "about").joinToString(" ")) }
        assertEquals(11u, word.position)
        refused<KeyException.BadChecksum> { firstAddress((abandon + "abandon").joinToString(" ")) }
        assertEquals(11u, refused<KeyException.WrongWordCount> { firstAddress(abandon.joinToString(" ")) }.count)
    }

    @Test
    fun aKeySealedUnderAPinOpensOnlyWithThatPin() {
        val key = SigningKey.generate()
        val salt = ByteArray(16) { it.toByte() }
        val cost = defaultPinCost()
        val sealed = sealKeyUnderPin(key, "246810", salt, cost)
        assertEquals(key.publicKey(), openKeyUnderPin(sealed, "246810", salt, cost).publicKey())
        refused<PinException.WrongPin> { openKeyUnderPin(sealed, "135790", salt, cost) }
    }

    /** The server's side of the exchange is written here from stubs/FORMATS.md. */
    @Test
    fun aPasswordEnvelopeOpensOnlyWithItsPassword() {
        val salt = ByteArray(32) { 7 }
        val registered = startPasswordRegistration("correct horse").registration
            .finish(direct(byteArrayOf(2) + salt))
        val key = SigningKey.generate()
        val identity = SigningKey.generate().publicKey()
        val envelope = sealPasswordEnvelope(key, registered.exportKey, identity)
        // The login response carries the salt and public key that the registration uploaded.
        fun logIn(password: String) = startPasswordLogin(password).login
            .finish(direct(byteArrayOf(5) + registered.upload.copyOfRange(1, 65) + ByteArray(32)))
        val opened = with(envelope) {
            openPasswordEnvelope(blob, wrap, kdf, envelopeVersion, logIn("correct horse").exportKey, identity)
        }
        assertEquals(key.publicKey(), opened.key.publicKey())
        refused<OpaqueException.LoginFailed> { logIn("wrong horse") }
        val other = startPasswordRegistration("wrong horse").registration.finish(direct(byteArrayOf(2) + salt))
        refused<EnvelopeException.WrongKey> {
            with(envelope) { openPasswordEnvelope(blob, wrap, kdf, envelopeVersion, other.exportKey, identity) }
        }
    }

    @Test
    fun aProgramDerivedAddressMatchesTheKnownOne() {
        // Solana's documented example: seed "helloWorld" under the System Program, bump 254.
        assertEquals(
            "46GZzzetjCURsdFPb7rcnspbEMnCBXe9kpjrsZAkKb6X",
            deriveProgramAddress(listOf("helloWorld".toByteArray()), "11111111111111111111111111111111"),
        )
    }

    private fun direct(bytes: ByteArray): ByteBuffer = ByteBuffer.allocateDirect(bytes.size).put(bytes).flip()
}
