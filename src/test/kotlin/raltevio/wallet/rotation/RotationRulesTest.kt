/*
 * Runs CancelController over RotationCancel and the StandIns chain, checking which State each
 * cancel attempt ends in.
 */
package raltevio.wallet.rotation

import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import raltevio.wallet.signer.SoftwareSigner
import raltevio.wallet.verify.Purpose
import raltevio.wallet.verify.passedCheck
import stubs.server.StandIns

/** The relayer's refusals of a cancel, over the stand-in chain. */
@RunWith(RobolectricTestRunner::class)
class RotationRulesTest {
    /**
     * Runs work inline, so cancel has finished when its state is read.
     */
    private val now = Executor { it.run() }

    init {
        StandIns.start()
        StandIns.reset()
    }

    @Test
    fun theRelayerRefusesAnUnknownOrSpentCheckAKeyNotOnTheCardAndACardWithNoChange() {
        SigningKey.generate().use { key ->
            val signer = SoftwareSigner(key)
            val identity = StandIns.registerIdentity(signer.address).identity
            val cancel = CancelController(RotationCancel(SolanaRpc(UrlHttpTransport())), now, now) {}
            // Cancels, reads the state, then clears the controller so the next attempt starts
            // fresh.
            fun send(token: String, by: SoftwareSigner = signer): CancelController.State {
                cancel.cancel(identity, token, by)
                return cancel.state.also { cancel.clear() }
            }

            // Before any rotation even a passed check fails.
            assertTrue(send(passedCheck(Purpose.CANCEL_ROTATION, identity)) is CancelController.State.Failed)
            StandIns.rotate(identity)
            // After rotate, a token that is not a check comes back as ScanExpired.
            assertEquals(CancelController.State.ScanExpired, send("not-a-check"))
            // A key other than the registered one fails even with a valid check.
            SigningKey.generate().use { other ->
                assertTrue(send(passedCheck(Purpose.CANCEL_ROTATION, identity), SoftwareSigner(other)) is CancelController.State.Failed)
            }
            val check = passedCheck(Purpose.CANCEL_ROTATION, identity)
            // A fresh check from the registered key lands; sending that same check again is
            // ScanExpired.
            assertEquals(true, (send(check) as CancelController.State.Sent).landed)
            assertEquals(CancelController.State.ScanExpired, send(check))
        }
    }
}
