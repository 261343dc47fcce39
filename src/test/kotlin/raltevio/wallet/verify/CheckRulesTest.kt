/*
 * Tests CheckHandoff.parse and CodeScanner.accept on verify links, VerifyController's mapping of
 * errors to states and to ending a signup, HandoffGate's rule for replacing a state, and
 * HttpVerificationApi, Settling and VerifySession against the server StandIns starts. The last
 * test uses real threads: frames go out every 100 ms until the session ends, then Settling reads
 * the same refusal back.
 */
package raltevio.wallet.verify

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import raltevio.wallet.net.ApiException
import raltevio.wallet.scan.CodeScanner
import raltevio.wallet.verify.CheckRefused.Kind
import raltevio.wallet.verify.VerifyController.State
import stubs.server.StandIns

/**
 * The rules the face check and its handoffs rest on: which links are handoffs, what a refusal
 * leaves the check at, when a handoff may cut in, and the face check's refusals as the app's
 * client reads them from the stand-in.
 */
class CheckRulesTest {
    init {
        StandIns.start()
    }

    @Test
    fun onlyAWellFormedVerifyLinkIsAHandoff() {
        // h is 22 characters and c 43, all from the URL-safe Base64 alphabet; one character short
        // or a '+' is refused below.
        val h = "A1_-".repeat(5) + "zz"
        val c = "b".repeat(43)
        val handoff = CheckHandoff(h, c)
        assertEquals(handoff, CheckHandoff.parse("raltevio://verify?h=$h&c=$c"))
        // Scheme case and parameter order do not matter, and a slash after verify is accepted.
        assertEquals(handoff, CheckHandoff.parse("RALTEVIO://verify/?c=$c&h=$h"))
        // A scanned code may carry spaces and a line end around it.
        assertEquals(handoff, CodeScanner.accept(" raltevio://verify?h=$h&c=$c\n"))
        // Refused in turn: host in capitals, another host, another scheme, an extra path, a
        // fragment, a port, a repeated h, h one short, c ending in '+', a bad percent escape, c
        // missing, both missing.
        listOf(
            "raltevio://VERIFY?h=$h&c=$c",
            "raltevio://login?h=$h&c=$c",
            "https://verify?h=$h&c=$c",
            "raltevio://verify/x?h=$h&c=$c",
            "raltevio://verify?h=$h&c=$c#top",
            "raltevio://verify:80?h=$h&c=$c",
            "raltevio://verify?h=$h&c=$c&h=$h",
            "raltevio://verify?h=${h.drop(1)}&c=$c",
            "raltevio://verify?h=$h&c=${c.dropLast(1)}+",
            "raltevio://verify?h=$h&c=%zz",
            "raltevio://verify?h=$h",
            "raltevio://verify",
        ).forEach { assertNull(it, CheckHandoff.parse(it)) }
    }

    @Test
    fun aRefusalLeavesTheCheckAtTheStateItCalls() {
        // The second argument comes back as the first field of Failed.
        fun failure(e: Exception) = VerifyController.failureFor(e, 2)
        // Duplicate and no_match fail neutrally; capture_integrity does not.
        assertEquals(State.Failed(2, neutral = true), failure(CheckRefused(Kind.DUPLICATE, null)))
        assertEquals(State.Failed(2, neutral = true), failure(CheckRefused(Kind.FAILED, "no_match")))
        assertEquals(State.Failed(2, neutral = false), failure(CheckRefused(Kind.FAILED, "capture_integrity")))
        // An unusable scan is an expired one: the check starts again.
        assertEquals(State.Unavailable(VerifyController.Problem.EXPIRED), failure(CheckRefused(Kind.UNUSABLE, null)))
        // Recovery required means HeldElsewhere; unreachable and a 500 map to OFFLINE and SERVER.
        assertEquals(State.HeldElsewhere, failure(CheckRefused(Kind.RECOVERY_REQUIRED, null)))
        assertEquals(State.Unavailable(VerifyController.Problem.OFFLINE), failure(ApiException.Unreachable("/x", null)))
        assertEquals(State.Unavailable(VerifyController.Problem.SERVER), failure(ApiException.Rejected("/x", 500, "INTERNAL", null)))

        // Which refusals end the signup the capture belonged to.
        assertTrue(VerifyController.endsSignup(CheckRefused(Kind.DUPLICATE, null)))
        assertTrue(VerifyController.endsSignup(CheckRefused(Kind.UNUSABLE, null)))
        assertTrue(VerifyController.endsSignup(CheckRefused(Kind.FAILED, "signup_refused")))
        // A plain no_match, recovery required or a network failure leaves the signup open.
        assertFalse(VerifyController.endsSignup(CheckRefused(Kind.FAILED, "no_match")))
        assertFalse(VerifyController.endsSignup(CheckRefused(Kind.RECOVERY_REQUIRED, null)))
        assertFalse(VerifyController.endsSignup(ApiException.Unreachable("/x", null)))
    }

    @Test
    fun aHandoffCutsInOnlyWhereNoWorkIsLost() {
        val purpose = HandoffPurpose(Purpose.ENROLL, null, null)
        // These resting states may be replaced even while work is held.
        for (resting in listOf(State.Idle, State.HandoffLoading, State.HandoffIntro(purpose), State.HandoffDone(false))) {
            assertTrue(HandoffGate.mayReplace(resting, holdsWork = true))
        }
        // Intro yields only when no work is held, and Unavailable not while work is held.
        assertTrue(HandoffGate.mayReplace(State.Intro(Purpose.VERIFY), holdsWork = false))
        assertFalse(HandoffGate.mayReplace(State.Intro(Purpose.VERIFY), holdsWork = true))
        assertFalse(HandoffGate.mayReplace(State.Unavailable(VerifyController.Problem.EXPIRED), holdsWork = true))
        // These busy states refuse even with no work held.
        for (busy in listOf(State.Capturing, State.Checking, State.Binding, State.ConfirmFee(1), State.ChooseUsername())) {
            assertFalse(HandoffGate.mayReplace(busy, holdsWork = false))
        }
    }

    @Test
    fun theFaceChecksRefusalsReachTheClientAsItReadsThem() {
        val api = HttpVerificationApi()
        val key = SessionKey.generate()
        // Opened for ENROLL with a fresh key's public key and no identity.
        val opened = api.openSession(Purpose.ENROLL, key.publicKeyBase64Url, identityAddress = null)

        // Not decided yet: asked again after each wait, and the last 503 handed on.
        val waits = mutableListOf<Long>()
        // While the server still answers 503, complete asks again after each wait and throws the
        // last Rejected; the recorded waits equal BACKOFF_MILLIS.
        val undecided = assertThrows(ApiException.Rejected::class.java) { Settling.complete(api, opened, sleep = { waits += it }) }
        assertEquals(503, undecided.status)
        assertEquals(Settling.BACKOFF_MILLIS, waits)

        // Frames signed by another key than the session's fail the check, with the reason.
        val ended = LinkedBlockingQueue<VerifySession.Ending>()
        // The session gets another key than the one it was opened with, so its frames do not match
        // it.
        val session = SessionKey.generate().let { other ->
            VerifySession(opened, other, CameraDescription(640, 480, 30), "test", object : VerifySession.Listener {
                override fun onOpen() {}
                override fun onMessage(message: ServerMessage) {}
                override fun onEnded(ending: VerifySession.Ending) { ended.put(ending) }
            })
        }
        session.start()
        var sent = 0L
        // Offers up to 300 frames 100 ms apart, with rising timestamps, until the listener reports
        // an ending.
        while (ended.isEmpty() && sent < 300) {
            session.offer(CapturedFrame(byteArrayOf(-1, -40, 1), 1_000L + sent++, Rgb(255, 255, 255), null, null, null))
            Thread.sleep(100)
        }
        assertEquals(VerifySession.Ending.Result(false, "capture_integrity"), ended.poll(15, TimeUnit.SECONDS))
        // After the ending, complete throws CheckRefused with the same reason.
        val refused = assertThrows(CheckRefused::class.java) { Settling.complete(api, opened, sleep = {}) }
        assertEquals(Kind.FAILED to "capture_integrity", refused.kind to refused.reason)

        // A handoff is claimed once; the second claim is refused.
        val handoff = CheckHandoff.parse(StandIns.handoff("enroll"))!!
        // The first claim succeeds; a second, even with another key, gets 409 HANDOFF_CLAIMED.
        api.claimHandoff(handoff, SessionKey.generate().publicKeyBase64Url)
        val twice = assertThrows(ApiException.Rejected::class.java) { api.claimHandoff(handoff, SessionKey.generate().publicKeyBase64Url) }
        assertEquals(409 to "HANDOFF_CLAIMED", twice.status to twice.errorCode)
    }
}
