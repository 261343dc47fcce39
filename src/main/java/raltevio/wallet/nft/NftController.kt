package raltevio.wallet.nft

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.Executor

/**
 * The Collectibles screen's state: loads from [source] on [background] and applies the result
 * on [main], dropping results that arrive after [clear].
 */
class NftController(
    private val source: NftSource,
    private val background: Executor,
    private val main: Executor,
) {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(val snapshot: NftSnapshot) : State

        /**
         * [snapshot] is the list as it was before the failed refresh, if there was one.
         */
        data class Failed(val snapshot: NftSnapshot?, val reason: String) : State
    }

    /**
     * Only clear changes this, so a refresh never invalidates an earlier refresh.
     */
    private var generation: Int = 0

    var state: State by mutableStateOf(State.Idle)
        private set

    var showUnverified: Boolean by mutableStateOf(false)

    fun refresh(owner: String) {
        // Never two in flight: a refresh while loading does nothing.
        if (state is State.Loading) return

        // Read before state becomes Loading, so a failed refresh can still show the previous list.
        val armed = when (val current = state) {
            is State.Ready -> current.snapshot
            is State.Failed -> current.snapshot
            else -> null
        }
        state = State.Loading
        // Captured now and compared on main. A clear in between makes this result stale.
        val ticket = generation
        background.execute {
            val outcome: State = try {
                val snapshot = source.load(owner)
                State.Ready(snapshot)
            } catch (e: IOException) {
                // An IOException without a message is reported as offline.
                State.Failed(armed, e.message ?: OFFLINE)
            } catch (e: Exception) {
                // Anything else reports its class name when it has no message, not "offline"
                State.Failed(armed, e.message ?: e.javaClass.simpleName)
            }
            main.execute {
                // The load finished after a clear, so its outcome is dropped and Idle stays.
                if (ticket != generation) return@execute
                state = outcome
            }
        }
    }

    /**
     * Back to [State.Idle] and forget the list. Bumps [generation] so a load finishing
     * afterwards isn't applied.
     */
    fun clear() {
        generation += 1
        state = State.Idle
        showUnverified = false
    }

    private companion object {
        const val OFFLINE = "offline"
    }
}
