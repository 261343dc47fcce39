package raltevio.wallet.ffi

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import raltevio.wallet.verify.Base58

/**
 * The product's accounts and server-built transactions, written here as stubs/FORMATS.md lays them
 * out (as the server stand-in writes them), read and checked by the native core.
 */
class ProductFormatsTest {
    private val vault = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"
    private val mint = "CMzqSZMKFx4temNg6zr6JgEtUHfD7c8ThuMyAfxDASWw"

    private fun newAddress(): String = SigningKey.generate().use { it.publicKey() }

    private fun key(address: String): ByteArray = Base58.decode32(address)

    private val authority = newAddress()
    private val identity = deriveProgramAddress(listOf("identity".toByteArray(), key(authority)), vault)

    // ---- identity card

    private val extra = newAddress()
    private val target = newAddress()
    private val card = byteArrayOf(1, 1) + key(authority) +
        byteArrayOf(1) + key(target) + ByteArray(8) { (1_800_000_000L ushr 8 * it).toByte() } + byteArrayOf(0) +
        byteArrayOf(1, 0, 0, 0) + key(extra)

    @Test
    fun anIdentityCardWithAPendingRotationReadsBackWithItsFields() {
        val link = byteArrayOf(2) + key(extra) + key(identity)
        assertEquals(identity, readKeyLink(link, vault, vault))
        assertEquals(
            IdentityCard(authority, listOf(extra), 1u, PendingRotation(target, 1_800_000_000, RotationTier.FAST)),
            readIdentityCardForKey(card, vault, vault, identity, extra),
        )
    }

    @Test
    fun aKeyTheCardDoesNotNameIsNotAnAuthority() {
        assertThrows(CardException.KeyNotAnAuthority::class.java) {
            readIdentityCardForKey(card, vault, vault, identity, target)
        }
    }

    // ---- sponsored withdrawal

    private val relayer = SigningKey.generate()

    /** The withdrawal as the server builds it: a legacy message the relayer pays for and signs. */
    private fun built(destination: String, amount: ULong): ByteArray {
        val ix = withdrawBonnInstruction(WithdrawBonnParams(relayer.publicKey(), authority, identity, destination, mint, amount, vault))
        // signer and writable, then signer, then writable, then the rest, keeping first use
        val keys = (ix.accounts.map { Triple(it.pubkey, it.isSigner, it.isWritable) } + Triple(ix.programId, false, false))
            .distinctBy { it.first }
            .sortedBy { (_, signer, writable) -> (if (signer) 0 else 2) + (if (writable) 0 else 1) }
        val message = ByteArrayOutputStream().apply {
            write(keys.count { it.second })
            write(keys.count { it.second && !it.third })
            write(keys.count { !it.second && !it.third })
            write(keys.size)
            keys.forEach { write(key(it.first)) }
            write(ByteArray(32) { 7 }) // blockhash
            write(byteArrayOf(1, keys.indexOfFirst { it.first == ix.programId }.toByte(), ix.accounts.size.toByte()))
            ix.accounts.forEach { meta -> write(keys.indexOfFirst { it.first == meta.pubkey }) }
            write(ix.data.size)
            write(ix.data)
        }.toByteArray()
        // the relayer's signature, and an empty slot for the authority's
        return byteArrayOf(2) + relayer.signTransactionMessage(message).signature + ByteArray(64) + message
    }

    private fun check(transaction: ByteArray) =
        checkSponsoredWithdraw(transaction, authority, identity, authority, 5_000_000uL, vault, mint)

    @Test
    fun theWithdrawalAskedForPassesWithTheRelayersSignature() {
        val transaction = built(authority, 5_000_000uL)
        val checked = check(transaction)
        assertArrayEquals(transaction.copyOfRange(1 + 2 * 64, transaction.size), checked.message)
        assertEquals(listOf(relayer.publicKey()), checked.cosignatures.map { it.signer })
    }

    @Test
    fun aWithdrawalToAnotherDestinationOrOfAnotherAmountIsRefused() {
        assertThrows(SponsoredException.NotWhatWasAsked::class.java) { check(built(newAddress(), 5_000_000uL)) }
        assertThrows(SponsoredException.NotWhatWasAsked::class.java) { check(built(authority, 6_000_000uL)) }
    }
}
