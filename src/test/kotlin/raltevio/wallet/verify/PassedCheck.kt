/*
 * Runs one verification session end to end and returns its token: it opens a session with a fresh
 * key, streams three frames through VerifySession, waits for the session to end, then completes
 * it.
 */
package raltevio.wallet.verify

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A passed check of [purpose] for [identity], streamed as the app streams one to the stand-in face check; its token. */
fun passedCheck(purpose: Purpose, identity: String): String {
    val api = HttpVerificationApi()
    val key = SessionKey.generate()
    val opened = api.openSession(purpose, key.publicKeyBase64Url, identityAddress = identity)
    val events = LinkedBlockingQueue<Any>()
    val session = VerifySession(opened, key, CameraDescription(640, 480, 30), "test", object : VerifySession.Listener {
        override fun onOpen() {}
        override fun onMessage(message: ServerMessage) { events.put(message) }
        override fun onEnded(ending: VerifySession.Ending) { events.put(ending) }
    })
    session.start()
    // Waits up to 15 seconds for the first message or ending before any frame is offered; that
    // event is not used.
    events.poll(15, TimeUnit.SECONDS)
    repeat(3) { session.offer(CapturedFrame(byteArrayOf(-1, -40, 1, 2, 3), 1_000L + it, Rgb(255, 255, 255), null, null, null)) }
    // A poll that times out returns null, which ends the sequence, so `first` then throws instead
    // of waiting forever.
    generateSequence { events.poll(15, TimeUnit.SECONDS) }.first { it is VerifySession.Ending }
    // The cast throws if the completion is not an enrolment.
    return (api.complete(opened.sessionId, opened.nonce) as Completion.Enrolment).enrolmentToken
}
