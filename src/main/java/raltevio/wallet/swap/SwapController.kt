package raltevio.wallet.swap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.io.IOException
import java.util.concurrent.Executor

import raltevio.wallet.AmountInput
import raltevio.wallet.AmountParse
import raltevio.wallet.ffi.TransactionException
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.portfolio.ConfirmationPoller
import raltevio.wallet.portfolio.MintDecimals
import raltevio.wallet.portfolio.SignatureStatus
import raltevio.wallet.signer.AccountSigner
import raltevio.wallet.signer.TransactionSigner
import raltevio.wallet.you.MoveNotLanded
import raltevio.wallet.you.PurseTopUp
import raltevio.wallet.you.TopUp

/**
 * Swap orchestration: quote a trade, plan it, then sign and send the plan with
 * whichever signer the caller holds.
 *
 * Results are posted through the main executor together with a generation
 * counter, so a request superseded mid-flight cannot land over the one the user
 * is now looking at.
 */
class SwapController(
    private val repository: SwapRepository,
    private val background: Executor,
    private val main: Executor,
    private val mintDecimals: MintDecimals = MintDecimals.KNOWN_ONLY,
    private val confirmations: ConfirmationPoller = ConfirmationPoller(),
    private val chain: Chain = RepositoryChain(repository),
    private val topUp: PurseTopUp? = null,
) {
    /** Everything [SwapRepository] does that touches a node. */
    interface Chain {
        @Throws(IOException::class, TransactionException::class)
        fun sendSigned(message: ByteArray, signer: TransactionSigner, sponsor: SwapRepository.Sponsorship?): String

        @Throws(IOException::class)
        fun status(signature: String): SignatureStatus?
    }

    /** The raw inputs of a quote. [typed] is never parsed against a guessed scale. */
    data class Draft(
        val authority: String,
        /** The purse's identity, when there is one; a move out of the Balance is made for it. */
        val identity: String?,
        val inputMint: String,
        val outputMint: String,
        val typed: String,
        val slippageBps: Int,
        val fromPurse: Boolean,
        /**
         * A move out of the Balance to run before the swap. Null means the swap
         * is self-contained.
         */
        val moveFirst: TopUp.Move? = null,
    )

    /** A quoted trade, phrased in base units. */
    data class Paying(val baseUnits: ULong, val decimals: Int, val mint: String)

    sealed interface State {
        data object Idle : State
        data object Quoting : State

        /** Between the move out of the Balance and the swap it feeds. */
        data object Moving : State

        /** The purse refused the spend while its account rotates. */
        data class PurseLocked(val reason: String) : State

        /** A quote, ready to be signed. Nothing has been spent yet. */
        data class Planned(
            val plan: SwapRepository.Plan,
            val paying: Paying? = null,
            /** The move to run before this plan, if any. */
            val moveFirst: TopUp.Move? = null,
        ) : State

        data object Sending : State
        data class Sent(val signature: String, val confirmed: Boolean, val error: String?) : State

        /** Part of the value has moved and the rest has not. */
        data class PartlyDone(val withdrawalSignature: String, val reason: String) : State

        /** The withdrawal was sent but was not seen to land. */
        data class WithdrawalUnconfirmed(val withdrawalSignature: String) : State

        /** No sponsored destination account is left. */
        data class NoSponsoredAccountLeft(val reason: String) : State
        data class DecimalsUnknown(val mint: String) : State
        data class AmountRefused(val refused: AmountParse.Refused) : State

        /** The signing device refused; the plan and any move are kept so it can be retried. */
        data class Device(
            val problem: LedgerProblem,
            val plan: SwapRepository.Plan,
            val moveFirst: TopUp.Move? = null,
        ) : State

        data class Failed(val reason: String) : State
    }

    var state: State by mutableStateOf<State>(State.Idle)
        private set
    val busy: Boolean
        get() = state is State.Quoting || state is State.Moving || state is State.Sending

    private var generation = 0
    private var identity: String? = null

    /**
     * Results are applied on the main executor only while the generation captured at launch is
     * still current. A bump from clear() makes every in-flight result of an earlier request drop
     * silently.
     */
    private fun post(mine: Int, next: State) {
        main.execute { if (mine == generation) state = next }
    }

    /**
     * Quote a trade. A move named by [Draft.moveFirst] is carried into the plan
     * and runs when the plan is executed.
     */
    fun quote(draft: Draft) {
        // A second request while Quoting, Moving or Sending is ignored rather than queued.
        if (busy) return
        state = State.Quoting
        identity = draft.identity
        val mine = generation
        background.execute {
            val decimals = try {
                mintDecimals.decimalsOf(draft.inputMint)
            } catch (ioFailure: IOException) {
                return@execute post(mine, State.Failed(ioFailure.message ?: "the token could not be read"))
            } catch (failure: Exception) {
                return@execute post(mine, State.Failed(failure.message ?: failure.javaClass.simpleName))
            }
            // A mint with unknown decimals stops here, so the typed text is never parsed at a
            // guessed scale.
            if (decimals == null) return@execute post(mine, State.DecimalsUnknown(draft.inputMint))

            val typed = AmountInput.parse(draft.typed, decimals)
            if (typed is AmountParse.Refused) return@execute post(mine, State.AmountRefused(typed))
            if (typed is AmountParse.Empty) return@execute post(mine, State.Idle)
            if (typed !is AmountParse.Amount) throw NoWhenBranchMatchedException()
            // A zero amount, such as "0" or "0.000", returns to Idle without fetching a quote.
            if (typed.baseUnits == 0uL) return@execute post(mine, State.Idle)

            // The purse flag is sent only when no move is carried, so a plan that follows a move
            // out of the Balance is never also marked as spending from the purse.
            val request = SwapRepository.Request(
                draft.authority,
                draft.identity,
                draft.inputMint,
                draft.outputMint,
                typed.baseUnits,
                draft.slippageBps,
                draft.fromPurse && draft.moveFirst == null,
            )
            planNow(mine, request, Paying(typed.baseUnits, decimals, draft.inputMint), draft.moveFirst)
        }
    }

    /** Plan from an already-formed [SwapRepository.Request]. */
    fun plan(request: SwapRepository.Request) {
        if (busy) return
        state = State.Quoting
        val mine = generation
        background.execute { planNow(mine, request, null) }
    }

    private fun planNow(
        mine: Int,
        request: SwapRepository.Request,
        paying: Paying?,
        moveFirst: TopUp.Move? = null,
    ) {
        try {
            post(mine, State.Planned(repository.plan(request), paying, moveFirst))
        } catch (ioFailure: IOException) {
            post(mine, State.Failed(ioFailure.message ?: "the quote could not be fetched"))
        } catch (failure: Exception) {
            post(mine, State.Failed(failure.message ?: failure.javaClass.simpleName))
        }
    }

    /**
     * Sign and send with the signer the caller already holds. A move out of the
     * Balance, when the plan carries one, runs first and needs an [AccountSigner].
     */
    fun execute(plan: SwapRepository.Plan, signer: TransactionSigner) {
        if (busy) return
        // The move carried by the current state applies only to that same plan.
        val moveFirst = when (val now = state) {
            is State.Planned -> if (now.plan === plan) now.moveFirst else null
            is State.Device -> if (now.plan === plan) now.moveFirst else null
            else -> null
        }
        val card = identity
        // A carried move needs a top-up service, a purse identity, an AccountSigner and an Atomic
        // plan. If any is missing, the request fails at once and nothing is sent.
        if (moveFirst != null && (topUp == null || card == null || signer !is AccountSigner ||
                    plan !is SwapRepository.Plan.Atomic)
        ) {
            state = State.Failed("this swap needs a move out of the Balance, which this screen can't make")
            return
        }
        // card != null repeats the check above so that card smart-casts to String.
        if (moveFirst != null && card != null) {
            return moveThenSwap(plan as SwapRepository.Plan.Atomic, moveFirst, signer as AccountSigner, card)
        }
        // Past this point moveFirst is null, so the State.Device below has no move to keep.
        state = State.Sending
        val mine = generation
        background.execute {
            try {
                when (plan) {
                    is SwapRepository.Plan.Atomic ->
                        sendOne(mine, plan.message, plan.sponsor, plan.withdrawalIndex, signer)
                    is SwapRepository.Plan.TwoStep -> sendTwo(mine, plan, signer)
                    else -> post(mine, State.Failed("this swap cannot be made"))
                }
            } catch (ledger: LedgerException) {
                post(mine, State.Device(ledger.problem, plan))
            } catch (unfunded: SponsorshipException.DestinationUnfunded) {
                post(mine, State.NoSponsoredAccountLeft(unfunded.detail ?: unfunded.message.orEmpty()))
            } catch (ioFailure: IOException) {
                // Every refusal other than the unfunded destination caught above.
                val state = if (PurseLock.isPurseLockedDuringRotation(ioFailure.message, plan.purseIndex())) {
                    State.PurseLocked(ioFailure.message ?: "")
                } else {
                    State.Failed(ioFailure.message ?: "the transaction was not sent")
                }
                post(mine, state)
            } catch (failure: Exception) {
                post(mine, State.Failed(failure.message ?: failure.javaClass.simpleName))
            }
        }
    }

    /** Move out of the Balance, then send the swap it feeds. */
    private fun moveThenSwap(
        plan: SwapRepository.Plan.Atomic,
        moveFirst: TopUp.Move,
        signer: AccountSigner,
        card: String,
    ) {
        state = State.Moving
        val mine = generation
        background.execute {
            val funded = try {
                // topUp is non-null here because execute refused a move without it.
                checkNotNull(topUp).move(signer, card, moveFirst.gross)
            } catch (ledger: LedgerException) {
                return@execute post(mine, State.Device(ledger.problem, plan, moveFirst))
            } catch (landed: MoveNotLanded) {
                // The move was sent but was not seen to land.
                return@execute post(mine, State.WithdrawalUnconfirmed(landed.signature))
            } catch (failure: Exception) {
                return@execute post(mine, State.Failed(failure.message ?: failure.javaClass.simpleName))
            }

            // From here the move has already landed. Every outcome other than a confirmed swap is
            // reported as PartlyDone with the move's signature, including a device refusal.
            post(mine, State.Sending)
            try {
                val signature = chain.sendSigned(plan.message, signer, plan.sponsor)
                val status = confirmations.await(signature) { chain.status(it) }
                post(
                    mine,
                    if (status != null && status.succeeded) State.Sent(signature, true, null)
                    else if (status == null) State.Sent(signature, false, null)
                    else State.PartlyDone(funded, status.error ?: "the swap failed"),
                )
            } catch (failure: Exception) {
                post(mine, State.PartlyDone(funded, failure.message ?: failure.javaClass.simpleName))
            }
        }
    }

    fun clear() {
        // Bumping first orphans any background work still running, so its late post cannot
        // overwrite this Idle.
        generation += 1
        state = State.Idle
    }

    @Throws(IOException::class, TransactionException::class)
    private fun sendOne(
        mine: Int,
        message: ByteArray,
        sponsor: SwapRepository.Sponsorship?,
        purseIndex: Int?,
        signer: TransactionSigner,
    ) {
        val signature = chain.sendSigned(message, signer, sponsor)
        val status = confirmations.await(signature) { chain.status(it) }
        // The lock check reads the confirmed status's error, so a send that landed with a rotation
        // refusal is shown as PurseLocked, not as Sent.
        val state = if (PurseLock.isPurseLockedDuringRotation(status?.error, purseIndex)) {
            State.PurseLocked(status?.error.orEmpty())
        } else {
            State.Sent(signature, status != null && status.succeeded, status?.error)
        }
        post(mine, state)
    }

    @Throws(IOException::class, TransactionException::class)
    private fun sendTwo(mine: Int, plan: SwapRepository.Plan.TwoStep, signer: TransactionSigner) {
        // The withdrawal is sent and awaited before the swap is signed, so the swap never goes out
        // unless the withdrawal was seen to succeed.
        val withdrawal = chain.sendSigned(plan.withdrawalMessage, signer, plan.withdrawalSponsor)
        val status = confirmations.await(withdrawal) { chain.status(it) }

        // A withdrawal that was not seen to land is reported as unconfirmed, not as a failure.
        if (status == null) return post(mine, State.WithdrawalUnconfirmed(withdrawal))
        if (!status.succeeded) {
            // A refusal while the account rotates means the purse is locked.
            return post(
                mine,
                if (PurseLock.isPurseLockedDuringRotation(status.error, plan.withdrawalIndex)) {
                    State.PurseLocked(status.error ?: "")
                } else {
                    State.Failed("the withdrawal was refused: ${status.error}")
                },
            )
        }

        val swap: String
        // Once the withdrawal has landed, any exception here, including a device refusal, is
        // turned into PartlyDone.
        try {
            // The swap half is always sent without a sponsor; only the withdrawal carries one.
            swap = chain.sendSigned(plan.swapMessage, signer, sponsor = null)
        } catch (failure: Exception) {
            return post(mine, State.PartlyDone(withdrawal, failure.message ?: "the swap was not sent"))
        }
        val swapStatus = confirmations.await(swap) { chain.status(it) }
        post(
            mine,
            when {
                swapStatus != null && swapStatus.succeeded -> State.Sent(swap, true, null)
                // As in the single send, a null status means the swap was not seen to land. The
                // result is unconfirmed, not PartlyDone.
                swapStatus == null -> State.Sent(swap, false, null)
                else -> State.PartlyDone(withdrawal, swapStatus.error ?: "the swap failed")
            },
        )
    }

    private fun SwapRepository.Plan.purseIndex(): Int? = when (this) {
        is SwapRepository.Plan.Atomic -> withdrawalIndex
        is SwapRepository.Plan.TwoStep -> withdrawalIndex
        else -> null
    }

    /**
     * This is the default Chain. It forwards both calls to the repository unchanged.
     */
    private class RepositoryChain(private val repository: SwapRepository) : Chain {
        @Throws(IOException::class, TransactionException::class)
        override fun sendSigned(
            message: ByteArray,
            signer: TransactionSigner,
            sponsor: SwapRepository.Sponsorship?,
        ) = repository.sendSigned(message, signer, sponsor)

        override fun status(signature: String) = repository.status(signature)
    }
}

/**
 * The plan a [SwapController.State.Planned] or a [SwapController.State.Device] state would send
 * again, or null in any other state.
 */
fun resendPlan(state: SwapController.State): SwapRepository.Plan? = when (state) {
    is SwapController.State.Planned -> state.plan
    is SwapController.State.Device -> state.plan
    else -> null
}
