package raltevio.wallet.ffi

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.verify.Base58

/**
 * Solana's standard formats through the bindings: transactions built, signed and reviewed, Solana
 * Pay links and Sign In With Solana. Every input is made here.
 */
class TransactionsTest {
    private val wallet = SigningKey.generate()
    private val address = wallet.publicKey()
    private val vault = "G7e2Unnkgs9beGUoAprjmUTKktcVLeGSp4sJySHL4jZ3"

    private fun newAddress(): String = SigningKey.generate().use { it.publicKey() }

    private fun verifies(signer: String, signature: ByteArray, message: ByteArray): Boolean {
        // an Ed25519 SubjectPublicKeyInfo is a fixed 12-byte prefix and the raw key
        val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(prefix + Base58.decode32(signer)))
        return Signature.getInstance("Ed25519").run { initVerify(key); update(message); verify(signature) }
    }

    private fun message(vararg instructions: Instruction, payer: String = address): ByteArray =
        buildTransactionMessage(UnsignedTransaction(payer, newAddress(), instructions.toList(), emptyList()))

    /** The wire form a page sends: one empty signature slot per signer, then the message. */
    private fun unsigned(message: ByteArray): ByteArray =
        byteArrayOf(messageSigners(message).size.toByte()) + ByteArray(64 * messageSigners(message).size) + message

    private fun unitPrice(microLamports: Long) = Instruction(
        "ComputeBudget111111111111111111111111111111",
        emptyList(),
        byteArrayOf(3) + ByteArray(8) { (microLamports ushr 8 * it).toByte() },
    )

    @Test
    fun aTransferBuiltSignedAndAssembledVerifiesAndFitsOnePacket() {
        val message = message(
            systemTransferInstruction(address, newAddress(), 1_500_000uL),
            memoInstruction("lunch", address),
        )
        val size = measureTransaction(message)
        assertTrue(size.fits && size.wireSize <= 1232u && size.limit == 1232u)

        val signed = assembleTransaction(message, listOf(wallet.signTransactionMessage(message)))
        assertEquals(emptyList<String>(), signed.missingSigners)
        assertEquals(size.wireSize.toInt(), signed.transaction.size)
        assertTrue(verifies(address, signed.transaction.copyOfRange(1, 65), message))
        assertTrue(signed.transaction.copyOfRange(65, signed.transaction.size).contentEquals(message))
    }

    @Test
    fun aReviewNamesTheTransfersMemoAndFee() {
        val to = newAddress()
        val review = reviewPageTransaction(
            unsigned(message(unitPrice(10_000), systemTransferInstruction(address, to, 250_000_000uL), memoInstruction("order 42", address))),
            address,
            vault,
        )
        assertEquals(
            listOf(RequestAction.SolTransfer(address, to, 250_000_000uL, true), RequestAction.Memo("order 42")),
            review.actions,
        )
        // 10,000 micro-lamports a unit over the default 200,000 units of each of two instructions
        assertEquals(4_000uL, review.priorityFeeLamports)
        assertTrue(review.walletPaysFee)
    }

    @Test
    fun aReviewRefusesToGiveTheWalletToAnotherProgram() {
        val assign = Instruction(
            "11111111111111111111111111111111",
            listOf(AccountMeta(address, true, true)),
            byteArrayOf(1, 0, 0, 0) + Base58.decode32(newAddress()),
        )
        assertThrows(PageException.GivesAwayTheWallet::class.java) {
            reviewPageTransaction(unsigned(message(assign)), address, vault)
        }
    }

    @Test
    fun aReviewRefusesAPriorityFeeAboveTheCap() {
        val transfer = systemTransferInstruction(address, newAddress(), 1uL)
        val refused = assertThrows(PageException.PriorityFeeTooHigh::class.java) {
            reviewPageTransaction(unsigned(message(unitPrice(1_000_000_000), transfer)), address, vault)
        }
        assertEquals(keyPriorityFeeCapLamports(), refused.cap)
        assertTrue(refused.lamports > refused.cap)
    }

    @Test
    fun aSolanaPayLinkGivesItsHttpsLinkAndHost() {
        val link = parseSolanaPayUri("solana:https%3A%2F%2FShop.example%2Fpay%3Forder%3D7")
        assertEquals(SolanaPayLink("https://Shop.example/pay?order=7", "shop.example"), link)
    }

    @Test
    fun aSolanaPayLinkThatIsNotHttpsIsRefused() {
        assertThrows(SolanaPayException.NotHttps::class.java) { parseSolanaPayUri("solana:http://shop.example/pay") }
    }

    private fun signInInput(domain: String?) =
        PageSignInInput(domain, null, "Sign in to the shop", null, "1", null, "n0nce123", null, null, null, null, null)

    @Test
    fun aSignInForThePagesHostNamesItAndTheAccount() {
        val signIn = composePageSignIn(signInInput("shop.example"), "shop.example", address, "devnet")
        assertEquals(
            "shop.example wants you to sign in with your Solana account:\n$address\n\n" +
                "Sign in to the shop\n\nVersion: 1\nNonce: n0nce123",
            signIn.text,
        )
        assertEquals(address, signIn.address)
    }

    @Test
    fun aSignInForAnotherHostIsRefused() {
        val refused = assertThrows(PageException.SignInWrongSite::class.java) {
            composePageSignIn(signInInput("bank.example"), "shop.example", address, "devnet")
        }
        assertEquals("bank.example" to "shop.example", refused.asked to refused.page)
    }
}
