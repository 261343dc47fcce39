/*
 * Tracks one pending authority rotation as None, Waiting or Finished in Compose state. load shows
 * a stored record as Waiting and calls finish once its effectiveAt, in clock seconds, has passed
 * or is absent. finish flags the state as working, finalises on the background executor and
 * publishes the outcome on the main one. settled clears a matching record, and dismiss leaves
 * Finished.
 */
package raltevio.wallet.verify

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.Executor

/** A rotation the backend has opened and the wallet is waiting out. */
class PendingRecovery(
    private val recovery: Recovery,
    private val store: RecoveryStore,
    private val background: Executor,
    private val main: Executor,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val onFinished: () -> Unit,
) {
    sealed interface State {
        data object None : State
        data class Waiting(
            val identity: String,
            val effectiveAt: Long?,
            val working: Boolean,
            val problem: String?,
        ) : State
        data object Finished : State
    }

    private val stateHolder: MutableState<State> = mutableStateOf<State>(State.None)
    val state: State get() = stateHolder.value
    private fun setState(state: State) { stateHolder.value = state }

    /** Picks up a stored rotation for [key] and finalises it once it is due. */
    fun load(key: String) {
        val pending = store.pendingFor(key)
        if (pending == null) {
            // A Finished result stays visible until dismiss, even when no stored record remains.
            if (state !is State.Finished) setState(State.None)
            return
        }
        // A finalise already in flight for this rotation keeps its state and sets the result itself.
        val current = state
        if (current is State.Waiting && current.working && current.identity == pending.identity) return
        setState(State.Waiting(pending.identity, pending.effectiveAt, working = false, problem = null))
        val effectiveAt = pending.effectiveAt
        // With effectiveAt 1000, a clock of 999 keeps waiting, while a clock of 1000 or no
        // effectiveAt starts finalising.
        if (effectiveAt != null && clock() < effectiveAt) return
        finish()
    }

    fun finish() {
        val waiting = state as? State.Waiting ?: return
        // While working is true, further calls return without starting another finalise.
        if (waiting.working) return
        setState(waiting.copy(working = true, problem = null))
        background.execute {
            val next = try {
                recovery.finalize(waiting.identity)
                store.clear()
                State.Finished
            } catch (e: NotMaturedYet) {
                // A too-early finalise stays Waiting, storing the returned due time if there is
                // one and otherwise keeping the old one.
                store.read()?.let { store.write(it.copy(effectiveAt = e.effectiveAt ?: it.effectiveAt)) }
                waiting.copy(effectiveAt = e.effectiveAt ?: waiting.effectiveAt, working = false)
            } catch (e: Exception) {
                waiting.copy(working = false, problem = e.message ?: e.javaClass.simpleName)
            }
            // State changes and onFinished run on the main executor, not the background one.
            main.execute {
                setState(next)
                if (next is State.Finished) onFinished()
            }
        }
    }

    /** Drops the waiting rotation of [identity] and its stored record. */
    fun settled(identity: String) {
        val waiting = state as? State.Waiting ?: return
        if (waiting.identity != identity) return
        store.clear()
        setState(State.None)
    }

    fun dismiss() {
        if (state is State.Finished) setState(State.None)
    }
}
