package raltevio.wallet.rotation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import raltevio.wallet.ledger.LedgerException
import raltevio.wallet.ledger.LedgerProblem
import raltevio.wallet.portfolio.ConfirmationPoller
import raltevio.wallet.signer.TransactionSigner

/**
 * Drives the two steps that stop a key rotation: a face check that yields a scan token
 * ([checked]), then the cancel that the relayer pays for ([cancel]). State changes run on main,
 * the relayer, signing and confirmation on background. [onCancelled] runs on main once a cancel
 * has landed, so the identity can be read again.
 */
class CancelController(
    private val source: RotationCancel,
    private val background: Executor,
    private val main: Executor,
    private val confirmations: ConfirmationPoller = ConfirmationPoller(),
    private val onCancelled: () -> Unit,
) {
    sealed interface State {
        data object Idle : State

        /** The face check passed; [scanToken] lets the relayer send the cancel. */
        data class Checked(val identity: String, val scanToken: String) : State

        data object Working : State

        /** The relayer could not take it now; the same check may be sent again. */
        data class RelayerUnavailable(val identity: String, val scanToken: String) : State

        /** The check is too old for the relayer; a new one is needed. */
        data object ScanExpired : State

        /** The cancel was sent; [landed] once confirmed, [error] when the chain refused it. */
        data class Sent(val signature: String, val landed: Boolean, val error: String?) : State

        data class Device(val problem: LedgerProblem) : State

        data class Failed(val reason: String) : State
    }

    // Results from background work are dropped when the generation has moved on.
    private var generation = 0
    var state: State by mutableStateOf(State.Idle)
        private set

    val busy: Boolean
        get() = state is State.Working

    /** The face check for [identity] passed and gave [scanToken]. Ignored while a cancel is under way. */
    fun checked(identity: String, scanToken: String) {
        if (busy) return
        generation++
        state = State.Checked(identity, scanToken)
    }

    /** Sends the cancel for [identity], signed by [signer], with the check's [scanToken]. */
    fun cancel(identity: String, scanToken: String, signer: TransactionSigner) {
        if (busy) return
        state = State.Working
        val mine = ++generation
        background.execute {
            val next = try {
                val signature = source.cancelSponsored(identity, scanToken, signer)
                // A null status means none was seen: sent, not confirmed, no error.
                val status = confirmations.await(signature, source::status)
                State.Sent(signature, landed = status?.succeeded == true, error = status?.error)
            } catch (e: CancelException.RelayerUnavailable) {
                State.RelayerUnavailable(identity, scanToken)
            } catch (e: CancelException.ScanExpired) {
                State.ScanExpired
            } catch (e: LedgerException) {
                State.Device(e.problem)
            } catch (e: Exception) {
                State.Failed(e.message ?: e.javaClass.simpleName)
            }
            main.execute {
                if (mine != generation) return@execute
                state = next
                if (next is State.Sent && next.landed) onCancelled()
            }
        }
    }

    /** Back to the start; a result still in flight is dropped. Ignored while a cancel is under way. */
    fun clear() {
        if (busy) return
        generation++
        state = State.Idle
    }
}
