package raltevio.wallet.verify

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.StandIns

/** An enrolment check through the app's verification client and stream against the stand-in face check. */
class VerifySessionTest {
    init {
        StandIns.start()
    }

    @Test
    fun signedFramesPassTheCheckAndItsPassIsOneTheWalletWouldSign() {
        val api = HttpVerificationApi()
        val key = SessionKey.generate()
        val opened = api.openSession(Purpose.ENROLL, key.publicKeyBase64Url, identityAddress = null)
        val events = LinkedBlockingQueue<Any>()
        val session = VerifySession(opened, key, CameraDescription(640, 480, 30), "test", object : VerifySession.Listener {
            override fun onOpen() { events.put("open") }
            override fun onMessage(message: ServerMessage) { events.put(message) }
            override fun onEnded(ending: VerifySession.Ending) { events.put(ending) }
        })
        session.start()
        assertEquals("open", events.poll(15, TimeUnit.SECONDS))
        assertTrue(events.poll(15, TimeUnit.SECONDS) is ServerMessage.Prompt)
        repeat(3) { session.offer(CapturedFrame(byteArrayOf(-1, -40, 1, 2, 3), 1_000L + it, Rgb(255, 255, 255), null, null, null)) }
        val ending = generateSequence { events.poll(15, TimeUnit.SECONDS) }.first { it is VerifySession.Ending }
        assertEquals(VerifySession.Ending.Result(true, "ok"), ending)

        val enrolment = api.complete(opened.sessionId, opened.nonce) as Completion.Enrolment
        SigningKey.generate().use { wallet ->
            val pass = api.enrolComplete(enrolment.enrolmentToken, wallet.publicKey(), proof(wallet, enrolment.enrolmentToken))
            val prepared = PassLanding(SolanaRpc(UrlHttpTransport())).prepare(pass.attestationTx, wallet.publicKey(), pass.refreshFeeBonn, pass.identityAddress)
            assertTrue(prepared.createsIdentity)
        }
    }
}
