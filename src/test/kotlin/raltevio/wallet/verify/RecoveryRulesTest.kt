package raltevio.wallet.verify

import java.nio.file.Files
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.ffi.readIdentityCardForKey
import raltevio.wallet.net.ApiException
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.portfolio.SolanaRpc
import raltevio.wallet.portfolio.UrlHttpTransport
import stubs.server.StandIns

/** Recovery against the stand-in face check and relayer: when a recovered key takes over, and what the server refuses. */
class RecoveryRulesTest {
    private val api = HttpVerificationApi()
    private val rpc = SolanaRpc(UrlHttpTransport())
    private val now = Executor { it.run() }

    init {
        StandIns.start()
        StandIns.reset()
    }

    @Test
    fun aRecoveredKeyTakesOverOnlyOnceItsWaitHasPassedOnTheChainAndOnThisPhone() {
        val identity = SigningKey.generate().use { StandIns.registerIdentity(it.publicKey(), "ada").identity }
        val opened = Recovery(api, rpc).open(passedCheck(Purpose.RECOVER, identity), identity, "correct horse battery")
        val key = opened.key.publicKey()
        // As the app keeps it on recovering: no due time known yet.
        val store = RecoveryStore(Files.createTempDirectory("recovery").toFile())
        store.write(RecoveryStore.Pending(identity, key, opened.signature, null))
        var clock = 0L
        var finished = 0
        // The finalise runs when the test says, as the app's background does it later.
        val finalising = ArrayDeque<Runnable>()
        val pending = PendingRecovery(Recovery(api, rpc), store, { finalising += it }, now, { clock }) { finished++ }
        fun finalise() = finalising.removeFirst().run()

        // Asked at once; the chain says when, and that is kept.
        pending.load(key)
        finalise()
        val due = (pending.state as PendingRecovery.State.Waiting).effectiveAt!!
        assertEquals(due, store.read()!!.effectiveAt)
        // Another key's load sees nothing of it.
        pending.load("11111111111111111111111111111111")
        assertEquals(PendingRecovery.State.None, pending.state)

        // Due on the chain, but not yet by this phone's clock: a load doesn't ask.
        StandIns.mature(identity)
        clock = due - 1
        pending.load(key)
        assertEquals(PendingRecovery.State.Waiting(identity, due, working = false, problem = null), pending.state)
        clock = due
        pending.load(key)
        // The phone comes back while that finalise is under way: no second one starts.
        pending.load(key)
        assertEquals(1, finalising.size)
        finalise()
        assertEquals(PendingRecovery.State.Finished, pending.state)
        assertEquals(1, finished)
        assertNull(store.read())
        val card = rpc.getAccount(identity)!!
        assertNotNull(readIdentityCardForKey(card.data, card.owner, Endpoints.RALTEVIO_VAULT_PROGRAM_ID, identity, key))

        // Finishing again, with nothing pending on the chain, shows the server's refusal and keeps waiting.
        store.write(RecoveryStore.Pending(identity, key, opened.signature, null))
        pending.load(key)
        finalise()
        assertNotNull((pending.state as PendingRecovery.State.Waiting).problem)
        opened.key.close()
    }

    @Test
    fun theServerRefusesARecoveryWhileAKeyChangeIsPendingAndAnotherPersonsCheck() {
        val holder = SigningKey.generate().use { it.publicKey() }
        val identity = StandIns.registerIdentity(holder, "ada").identity
        val other = SigningKey.generate().use { StandIns.registerIdentity(it.publicKey(), "bea").identity }
        val recovery = Recovery(api, rpc)
        val mine = passedCheck(Purpose.RECOVER, identity)
        val theirs = assertThrows(ApiException.Rejected::class.java) { recovery.open(passedCheck(Purpose.RECOVER, other), identity, "correct horse battery") }
        assertEquals(403, theirs.status)

        val first = StandIns.rotate(identity)
        val pending = assertThrows(ApiException.Rejected::class.java) { recovery.open(mine, identity, "correct horse battery") }
        assertEquals("ROTATION_PENDING", pending.errorCode)
        val card = rpc.getAccount(identity)!!
        assertEquals(first, readIdentityCardForKey(card.data, card.owner, Endpoints.RALTEVIO_VAULT_PROGRAM_ID, identity, holder).pending?.target)
    }
}
