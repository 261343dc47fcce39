/*
 * Keeps a Compose-observable state for the donation settings and moves it through load, a two-step
 * delete and clear. Each request runs on the background executor, and its result is applied on the
 * main executor. A generation counter is bumped by load, delete and clear, so only the newest
 * request may write its result. Deletion only proceeds after askDelete has set confirming.
 */
package raltevio.wallet.verify

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.Executor
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.signer.TextSigner

/**
 * Loads the donation status and runs the confirm-then-delete flow.
 */
class DonationSettings(
    private val api: DonationApi,
    private val platformSession: PlatformSession,
    private val background: Executor,
    private val main: Executor,
) {

    sealed interface State {
        /** Not shown at all: the status is unavailable or could not be loaded. */
        data object Hidden : State
        data object Loading : State
        /**
         * confirming is set by askDelete and cleared by keep, working is true while a deletion
         * runs, and failed marks a deletion that was not accepted.
         */
        data class Ready(
            val donations: Int,
            val erasureDays: Int,
            val confirming: Boolean = false,
            val working: Boolean = false,
            val note: Note? = null,
            val failed: Boolean = false,
        ) : State
    }

    /** The outcome of the last deletion. */
    sealed interface Note {
        data object Erased : Note
        data class Pending(val days: Int) : Note
    }

    private val stateHolder: MutableState<State> = mutableStateOf<State>(State.Hidden)
    /**
     * Each request captures this value; its result is dropped if the counter has moved on since
     * then.
     */
    private var generation = 0

    private fun setState(state: State) { stateHolder.value = state }

    /** Observe state by reading this property inside composition. */
    val state: State get() = stateHolder.value

    fun load(key: TextSigner) {
        val g = ++generation
        // A reload from Ready keeps the current figures on screen instead of switching to Loading.
        if (state !is State.Ready) setState(State.Loading)
        background.execute {
            // Any thrown error becomes null, which hides the settings below.
            val status = runCatching {
                platformSession.signedIn(key) { api.status(it) }
            }.getOrNull()
            main.execute {
                if (g != generation) return@execute
                // The last deletion note is carried into the reloaded Ready state.
                val note = (state as? State.Ready)?.note
                setState(
                    if (status == null || !status.available) State.Hidden
                    else State.Ready(status.donations, status.erasureDays, note = note),
                )
            }
        }
    }

    /** The first step: asks for confirmation and erases nothing yet. */
    fun askDelete() {
        val ready = state as? State.Ready ?: return
        // Opening a new confirmation clears the note and failure from the previous attempt.
        setState(ready.copy(confirming = true, note = null, failed = false))
    }

    /** Cancels the pending confirmation. */
    fun keep() {
        val ready = state as? State.Ready ?: return
        setState(ready.copy(confirming = false))
    }

    fun delete(key: TextSigner) {
        val ready = state as? State.Ready ?: return
        // Deletion needs a prior askDelete and is not started a second time while one is running.
        if (!ready.confirming || ready.working) return
        val g = ++generation
        setState(ready.copy(working = true, failed = false))
        background.execute {
            val outcome = runCatching { platformSession.signedIn(key) { api.deleteAll(it) } }
            main.execute {
                if (g != generation) return@execute
                val still = state as? State.Ready ?: return@execute
                val deleted = outcome.getOrNull()
                // Holds the error only when it is a DonationRefused; any other error leaves this
                // null.
                val awaited = outcome.exceptionOrNull() as? DonationRefused
                // A refusal because it is too late still counts as an accepted deletion.
                val accepted = deleted != null ||
                    awaited?.kind == DonationRefused.Kind.TOO_LATE
                // The current confirming flag is kept, so if it is still set, delete can be
                // retried without asking again.
                if (!accepted) setState(still.copy(working = false, failed = true))
                else setState(
                    State.Ready(
                        donations = 0,
                        erasureDays = still.erasureDays,
                        note = when {
                            // A TOO_LATE refusal carries no result, so no note is shown.
                            deleted == null -> null
                            deleted.erased -> Note.Erased
                            else -> Note.Pending(deleted.erasureDays)
                        },
                    ),
                )
            }
        }
    }

    /** Drops any pending result and hides the settings. */
    fun clear() {
        // Any load or delete still running will see a changed generation and discard its result.
        generation++
        setState(State.Hidden)
    }
}
