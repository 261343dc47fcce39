package raltevio.wallet.send

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.Executor
import org.json.JSONException
import raltevio.wallet.ffi.PortfolioException
import raltevio.wallet.ffi.SwapException
import raltevio.wallet.ffi.TransactionException
import raltevio.wallet.ffi.TransferException
import raltevio.wallet.identity.Standing
import raltevio.wallet.identity.StandingSource
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.portfolio.ConfirmationPoller
import raltevio.wallet.portfolio.Endpoints
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.you.MoveNotLanded
import raltevio.wallet.you.PurseTopUp
import raltevio.wallet.you.TopUp
import raltevio.wallet.you.topUpFor

/**
 * Drives a send: reading what the holder can send, planning the transfer, and
 * signing and sending it.
 *
 * Background work runs on the background executor and lands on the main executor.
 * Old answers are discarded by generation – a [clear] or [forget] while work is
 * still in flight must not paint over the state that replaced it.
 */
class SendController(
    private val repository: SendRepository,
    private val background: Executor,
    private val main: Executor,
    private val standing: StandingSource? = null,
    private val confirmations: ConfirmationPoller = ConfirmationPoller(),
    private val topUp: PurseTopUp? = null,
    private val bonnMint: String? = Endpoints.BONN_MINT,
) {
    sealed interface Assets {
        data object Idle : Assets
        data object Loading : Assets
        data class Ready(val assets: SendRepository.SendableAssets) : Assets
        data class Failed(val reason: String) : Assets
    }

    sealed interface State {
        data object Idle : State
        data object Planning : State
        data class Planned(
            val plan: SendRepository.Plan,
            val standing: Standing? = null,
            /** The move out of the Balance the send leads with; null when none is needed. */
            val move: TopUp.Move? = null,
        ) : State
        data object Sending : State
        /** The move out of the Balance is under way; the send itself has not started. */
        data object Moving : State
        /** The move out of the Balance settled, but the transfer was not sent. */
        data class MovedNotSent(val reason: String) : State
        /** The signed transfer was sent. [confirmed] says whether it was seen to
         *  succeed; [error] carries the error its status reported, if any. */
        data class Sent(val signature: String, val confirmed: Boolean, val error: String?) : State
        /** The device refused or dropped before any move settled — the plan still
         *  stands, so the same one can be offered again. */
        data class Device(
            val problem: LedgerProblem,
            val plan: SendRepository.Plan.Ready,
            /** Carried so a retry makes the same move. */
            val move: TopUp.Move? = null,
        ) : State
        data class Failed(val reason: String) : State
    }

    var assets: Assets by mutableStateOf(Assets.Idle)
        private set

    var state: State by mutableStateOf(State.Idle)
        private set

    /**
     * Only these three states have work in flight. Planned, Device, Sent and the failures all
     * accept a new request.
     */
    val busy: Boolean
        get() = state is State.Planning || state is State.Moving || state is State.Sending

    private var generation = 0
    private var owner: String? = null
    private var identity: String? = null

    /** Starts reading what [owner] can send, unless a read is already loading. */
    fun refresh(owner: String, identity: String?) {
        // A call made while loading is dropped whole, including its owner and identity.
        if (assets is Assets.Loading) return
        assets = Assets.Loading
        this.owner = owner
        this.identity = identity
        // Captured now; a clear() or forget() before the answer arrives makes it stale.
        val mine = generation
        background.execute {
            val result = try {
                Assets.Ready(repository.sendable(owner, identity))
            } catch (e: IOException) {
                // An IOException with no message is shown as offline.
                Assets.Failed(e.message ?: OFFLINE)
            } catch (e: Exception) {
                Assets.Failed(e.reasonOf())
            }
            main.execute { if (mine == generation) assets = result }
        }
    }

    /** Re-reads what the holder can send, if a holder has been read before. */
    fun reread() {
        val owner = owner ?: return
        refresh(owner, identity)
    }

    fun plan(request: SendRepository.Request) {
        if (busy) return
        state = State.Planning
        val mine = generation
        // The assets as last read; when they are not ready, no move is planned.
        val purse = (assets as? Assets.Ready)?.assets
        background.execute {
            val result = try {
                val top = topUpOf(request, purse)
                when (top) {
                    is TopUp.Short -> State.Planned(
                        SendRepository.Plan.Refused(SendRepository.Reason.AboveBalance(top.available)),
                    )
                    is TopUp.Move -> {
                        // The plan is built against what the holder would have once the
                        // move landed.
                        val whole = request.copy(
                            asset = repository.withIncoming(request.asset, request.sender, top.net),
                        )
                        val plan = repository.plan(whole)
                        State.Planned(plan, (plan as? SendRepository.Plan.Ready)?.let { standingOf(it.holder) }, top)
                    }
                    TopUp.NotNeeded -> {
                        val plan = repository.plan(request)
                        State.Planned(plan, (plan as? SendRepository.Plan.Ready)?.let { standingOf(it.holder) })
                    }
                }
            } catch (e: IOException) {
                State.Failed(e.message ?: OFFLINE)
            } catch (e: Exception) {
                State.Failed(e.reasonOf())
            }
            main.execute { if (mine == generation) state = result }
        }
    }

    /** Makes the move out of the Balance if the plan needs one, then signs and sends
     *  the transfer and waits for its confirmation. */
    fun execute(plan: SendRepository.Plan.Ready, signer: TransactionSigner) {
        if (busy) return
        // The move rides the plan it was planned with, and only that very plan.
        val move = when (val held = state) {
            is State.Planned -> held.takeIf { it.plan === plan }?.move
            is State.Device -> held.takeIf { it.plan === plan }?.move
            else -> null
        }
        val supervised = identity
        // A move needs a top-up source, a supervised identity and an AccountSigner. This is
        // checked before the state changes or any work starts, so a refusal here leaves no move
        // half made.
        if (move != null && (topUp == null || supervised == null || signer !is AccountSigner)) {
            state = State.Failed("this send needs a move out of the Balance, which this screen can't make")
            return
        }
        // The missing Bonn leaves the Balance first, and only then is the transfer sent.
        state = if (move != null) State.Moving else State.Sending
        val mine = generation
        background.execute {
            // Once the move out of the Balance has settled, a failure no longer leaves
            // the holder where they started, so it is reported as moved but not sent.
            var settled = false
            // Starts as the planned message and is replaced by the rebuilt one after a move.
            var message = plan.message
            val result = try {
                if (move != null) {
                    val signed = signer as AccountSigner
                    checkNotNull(topUp).move(signed, checkNotNull(supervised), move.gross)
                    settled = true
                    // Once the move has settled, the state switches to Sending, so busy stays true
                    // and clear() stays ignored.
                    main.execute { if (mine == generation) state = State.Sending }
                    // Returning from the lambda skips the post at the end. The MovedNotSent answer
                    // is posted here instead, without signing anything.
                    message = rebuilt(plan, signed.address, supervised) ?: return@execute post(
                        mine,
                        State.MovedNotSent("the transfer built after the move was not the one shown"),
                    )
                }
                val signature = repository.sendSigned(message, signer)
                // A null status means none was seen, which reports the send as unconfirmed with no
                // error.
                val status = confirmations.await(signature, repository::status)
                State.Sent(signature, confirmed = status?.succeeded == true, error = status?.error)
            } catch (e: LedgerException) {
                // Before the move settles, a device problem keeps the plan and move so the same
                // send can be offered again. After it settles, only the reason is kept.
                if (settled) State.MovedNotSent(e.problem.name) else State.Device(e.problem, plan, move)
            } catch (e: MoveNotLanded) {
                // MoveNotLanded comes from the move itself, so settled is still false and the
                // holder is reported as not moved.
                State.Failed(e.message ?: "the move out of the Balance did not land")
            } catch (e: IOException) {
                if (settled) State.MovedNotSent(e.message ?: "the transfer was not sent") else State.Failed(e.message ?: "the transfer was not sent")
            } catch (e: Exception) {
                if (settled) State.MovedNotSent(e.reasonOf()) else State.Failed(e.reasonOf())
            }
            post(mine, result)
        }
    }

    private fun post(mine: Int, state: State) {
        main.execute { if (mine == generation) this.state = state }
    }

    /** Builds the message again against the re-read holding, so the signature is
     *  offered for the balances as they are after the move. */
    @Throws(
        IOException::class,
        JSONException::class,
        PortfolioException::class,
        SwapException::class,
        TransactionException::class,
        TransferException::class,
    )
    private fun rebuilt(plan: SendRepository.Plan.Ready, owner: String, supervised: String): ByteArray? {
        // The holding is re-read under the signer's address. If no row holds the planned asset,
        // there is nothing to rebuild.
        val holding = repository.sendable(owner, supervised).rows.firstOrNull { it.asset == plan.asset.asset }
            ?: return null
        val fresh = repository.plan(
            SendRepository.Request(owner, holding, plan.recipient, plan.amount, plan.memo),
        )
        val ready = fresh as? SendRepository.Plan.Ready ?: return null
        // A different transfer is not one the user was asked to sign: the destination
        // and the amount must match the ones shown.
        return ready.message.takeIf { ready.destinationAccount == plan.destinationAccount && ready.amount == plan.amount }
    }

    /** Whether this transfer needs Bonn moved out of the Balance first. */
    private fun topUpOf(request: SendRepository.Request, purse: SendRepository.SendableAssets?): TopUp {
        // A move is considered only for Bonn. It also needs a top-up source, ready assets and an
        // identity. Without any one of these, the send goes ahead unchanged.
        if (topUp == null || purse == null || identity == null || request.asset.asset != bonnMint) {
            return TopUp.NotNeeded
        }
        return topUpFor(
            request.amount,
            request.asset.total,
            purse.purseBonn ?: 0uL,
            purse.purseTerms,
        )
    }

    /** Drops the answer the screen is showing; ignored while funds are moved or a transfer is being sent. */
    fun clear() {
        // Outside Moving and Sending, bumping the generation makes any answer still in flight land nowhere.
        if (state is State.Sending || state is State.Moving) return
        generation++
        state = State.Idle
    }

    /** The account changed: everything read under the old sender is left behind,
     *  and answers still in flight are discarded. */
    fun forget() {
        // Unlike clear(), this also bumps the generation during Sending, so even a transfer's
        // result is discarded.
        generation++
        owner = null
        identity = null
        assets = Assets.Idle
        state = State.Idle
    }

    // A failed lookup shows the holder as unchecked rather than failing the plan.
    private fun standingOf(holder: String): Standing? =
        standing?.let { source ->
            try {
                // Any lookup failure becomes Unchecked. With no standing source at all, the
                // standing is null.
                source.forKey(holder)
            } catch (e: Exception) {
                Standing.Unchecked
            }
        }

    /**
     * Falls back to the exception's class name when it has no message.
     */
    private fun Exception.reasonOf() = message ?: javaClass.simpleName

    private companion object {
        const val OFFLINE = "offline"
    }
}
