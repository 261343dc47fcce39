package raltevio.wallet.solanapay

import java.net.URLEncoder
import org.junit.Assert.assertEquals
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.signer.SoftwareSigner
import stubs.server.StandIns

/** A Solana Pay transaction request refused by the app's client, against the stand-in merchant, as its problem says. */
class TransactionRequestsTest {
    init {
        StandIns.start()
    }

    @Test
    fun aRequestIsRefusedAsItsProblemSays() {
        var now = 0L
        val rpc = SolanaRpc(UrlHttpTransport())
        val requests = TransactionRequests(UrlSolanaPayHttp(), rpc, clock = { now })
        fun problem(step: () -> Unit): Problem? = try { step(); null } catch (failure: RequestFailure) { failure.problem }
        fun link(path: String) = "solana:" + URLEncoder.encode("https://pay.merchant.example$path", Charsets.UTF_8)
        SigningKey.generate().use { key ->
            StandIns.fund(key.publicKey(), 1_000_000_000)
            // A transfer request is not fetched; nor is a link off https.
            assertEquals(Problem.TRANSFER_REQUEST, problem { requests.open("solana:${key.publicKey()}?amount=1") })
            assertEquals(Problem.NOT_HTTPS, problem { requests.open("solana:http%3A%2F%2Fpay.merchant.example%2Fcheckout") })
            assertEquals(Problem.GONE, problem { requests.fetch(requests.open(link("/sold-out")), key.publicKey()) })

            val review = requests.fetch(requests.open(link("/checkout?amount=2000000")), key.publicKey())
            SigningKey.generate().use { other ->
                assertEquals(Problem.NOT_FOR_THIS_WALLET, problem { requests.approve(review, SoftwareSigner(other)) })
            }
            // A review left longer than its window is not signed.
            now += TransactionRequests.MAX_REVIEW_MILLIS + 1
            assertEquals(Problem.EXPIRED, problem { requests.approve(review, SoftwareSigner(key)) })
            assertEquals(1_000_000_000L, rpc.getBalance(key.publicKey()))
        }
    }
}
