/*
 * Drives a Solana Pay transaction request through a state machine that Compose can observe: offer
 * opens a link, fetch asks for the transaction for an account, and approve signs, sends and waits
 * for confirmation. Each step does its work on the background executor and posts the result
 * through the main executor. The result is applied only if the generation is unchanged and the
 * state is still the one that step set. clear and offer bump the generation so late results are
 * dropped, while fetch and approve refuse to start while busy.
 */
package raltevio.wallet.solanapay

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.Executor
import raltevio.wallet.ffi.RequestAction
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.portfolio.ConfirmationPoller
import raltevio.wallet.portfolio.RpcBusyException
import raltevio.wallet.signer.TransactionSigner

class SolanaPayController(
    private val requests: TransactionRequests,
    private val background: Executor,
    private val main: Executor,
    private val confirmations: ConfirmationPoller = ConfirmationPoller(),
) {
    sealed interface State {
        data object Idle : State

        data object Opening : State

        data class Asking(val opened: TransactionRequests.Opened) : State

        data class Fetching(val opened: TransactionRequests.Opened) : State

        data class Review(val review: TransactionRequests.Review) : State

        data class Sending(val review: TransactionRequests.Review) : State

        data class Sent(
            val signature: String,
            val landed: Boolean,
            val error: String?,
            val linkedThisWallet: Boolean,
        ) : State

        data class Device(val problem: LedgerProblem, val review: TransactionRequests.Review) : State

        data class Failed(val problem: Problem, val detail: String?) : State
    }

    // Results from background work are dropped when the generation has moved on.
    private var generation = 0
    /**
     * Compose readers recompose when this changes, and it is only written by the methods below.
     */
    var state: State by mutableStateOf(State.Idle)
        private set

    /**
     * Asking, Review, Device, Sent, Failed and Idle all count as not busy, so user actions are
     * accepted from them.
     */
    val busy: Boolean
        get() = state is State.Opening || state is State.Fetching || state is State.Sending

    fun offer(uri: String) {
        // offer ignores busy and always starts a new generation, so a running open, fetch or send
        // from before is discarded.
        val current = ++generation
        state = State.Opening

        background.execute {
            val next =
                try {
                    State.Asking(requests.open(uri))
                } catch (failure: RequestFailure) {
                    State.Failed(failure.problem, failure.detail)
                } catch (e: Exception) {
                    State.Failed(Problem.MALFORMED_LINK, e.message)
                }

            main.execute {
                if (current == generation && state is State.Opening) {
                    state = next
                }
            }
        }
    }

    fun fetch(
        opened: TransactionRequests.Opened,
        account: String,
    ) {
        // Returns without effect while another step runs, so fetch and approve never overlap.
        if (busy) return

        state = State.Fetching(opened)
        // fetch keeps the current generation, so a later offer or clear invalidates its result.
        val current = generation

        background.execute {
            val next =
                try {
                    State.Review(requests.fetch(opened, account))
                } catch (failure: RequestFailure) {
                    State.Failed(failure.problem, failure.detail)
                } catch (e: Exception) {
                    State.Failed(Problem.BAD_ANSWER, e.message)
                }

            main.execute {
                if (current == generation && state is State.Fetching) {
                    state = next
                }
            }
        }
    }

    fun approve(
        review: TransactionRequests.Review,
        signer: TransactionSigner,
    ) {
        if (busy) return

        state = State.Sending(review)
        val current = generation

        background.execute {
            val next =
                try {
                    val signature = requests.approve(review, signer)

                    // A null status gives Sent with landed false and error null, so landed is true
                    // only when a status arrived and reported success.
                    val status = confirmations.await(signature, requests::status)
                    val landed = status != null && status.succeeded

                    // linkedThisWallet is true when any reviewed action is a LinkKey flagged as
                    // this wallet.
                    State.Sent(
                        signature = signature,
                        landed = landed,
                        error = status?.error,
                        linkedThisWallet = review.reviewed.actions.any { action -> action is RequestAction.LinkKey && action.isThisWallet },
                    )
                } catch (e: LedgerException) {
                    // The review is kept so the user can retry the same transaction after fixing
                    // the device.
                    State.Device(e.problem, review)
                } catch (failure: RequestFailure) {
                    State.Failed(failure.problem, failure.detail)
                } catch (e: RpcBusyException) {
                    State.Failed(Problem.NODE_BUSY, null)
                } catch (e: IOException) {
                    State.Failed(Problem.NODE_UNREACHABLE, e.message)
                } catch (e: Exception) {
                    // Catch order matters: anything not matched above, including signing errors,
                    // becomes BAD_TRANSACTION.
                    State.Failed(Problem.BAD_TRANSACTION, e.message)
                }

            main.execute {
                if (current == generation && state is State.Sending) {
                    state = next
                }
            }
        }
    }

    fun backToReview(review: TransactionRequests.Review) {
        // Works from any idle state, such as Device or Failed, but is ignored during a running
        // step.
        if (!busy) state = State.Review(review)
    }

    fun clear() {
        // Bumping the generation makes any pending result fail its check.
        generation++
        state = State.Idle
    }
}
