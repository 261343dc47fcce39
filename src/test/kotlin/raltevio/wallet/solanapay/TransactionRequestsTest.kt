package raltevio.wallet.solanapay

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.RequestAction
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.signer.SoftwareSigner
import stubs.server.StandIns

/** A Solana Pay transaction request through the app's client against the stand-in merchant. */
class TransactionRequestsTest {
    init {
        StandIns.start()
    }

    @Test
    fun theMerchantsTransactionIsReviewedAsAPaymentAndLandsWhenApproved() {
        val rpc = SolanaRpc(UrlHttpTransport())
        val requests = TransactionRequests(UrlSolanaPayHttp(), rpc)
        SigningKey.generate().use { key ->
            StandIns.fund(key.publicKey(), 1_000_000_000)
            val link = "https://pay.merchant.example/checkout?amount=2000000&order=tea"
            val opened = requests.open("solana:" + URLEncoder.encode(link, Charsets.UTF_8))
            assertEquals("Stand-in shop" to false, opened.label to opened.fromRaltevio)
            val review = requests.fetch(opened, key.publicKey())
            val paid = review.reviewed.actions.filterIsInstance<RequestAction.SolTransfer>().single()
            assertEquals(2_000_000UL to true, paid.lamports to paid.fromThisWallet)
            assertTrue(review.reviewed.walletPaysFee)
            requests.approve(review, SoftwareSigner(key))
            assertEquals(1_000_000_000L - 2_000_000 - 5_000, rpc.getBalance(key.publicKey()))
        }
    }
}
