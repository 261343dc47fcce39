package raltevio.wallet.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.Executor

/**
 * Wallet-owned identity projection lifecycle.
 *
 * This controller makes refreshes single-owner and keeps the last
 * snapshot visible while replacing it.
 */
class IdentityController(
    private val source: IdentitySource,
    private val background: Executor,
    private val main: Executor,
    private val store: IdentityStore? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data class Ready(
            val snapshot: IdentitySnapshot,
            val refreshing: Boolean,
        ) : State

        /**
         * A refresh was attempted and failed; the last snapshot (if any)
         * is kept alongside the reason.
         */
        data class Failed(
            val snapshot: IdentitySnapshot?,
            val reason: String,
        ) : State
    }

    @Volatile
    private var generation: Int = 0

    var state: State by mutableStateOf<State>(State.Idle)
        private set

    fun refresh(key: String) {
        val previous = (state as? State.Ready)?.snapshot
            ?: (state as? State.Failed)?.snapshot
        // A snapshot kept from an earlier failure is shown again as Ready while refreshing, so the
        // screen never blanks if data exists.
        state = if (previous == null) State.Loading else State.Ready(previous, refreshing = true)
        // clear() and each new refresh bump generation, so results from a refresh started
        // before either are dropped instead of overwriting Idle or a newer snapshot.
        generation += 1
        val generationAtStart = generation
        background.execute {
            try {
                val loaded = source.load(key)
                // Persist only identities whose refresh has not been
                // superseded by a later clear().
                if (generationAtStart == generation
                    && loaded.identityAddress != null
                ) {
                    store?.remember(key, loaded.identityAddress)
                }
                main.execute {
                    // Checked again on main because clear() may run after the background check
                    // passed.
                    if (generationAtStart == generation) {
                        state = State.Ready(loaded, refreshing = false)
                    }
                }
            } catch (e: IOException) {
                main.execute {
                    if (generationAtStart == generation) {
                        // An IOException with no message is reported as "offline".
                        state = State.Failed(previous, e.message ?: OFFLINE)
                    }
                }
            } catch (e: Exception) {
                // Any other failure also surfaces as Failed instead of
                // escaping the background executor.
                main.execute {
                    if (generationAtStart == generation) {
                        state = State.Failed(
                            previous,
                            e.message ?: e.javaClass.simpleName,
                        )
                    }
                }
            }
        }
    }

    fun clear() {
        // Invalidates every refresh still in flight; their results and store writes are skipped.
        generation += 1
        state = State.Idle
    }

    // clock is in milliseconds and fetchedAtSeconds in seconds. For example, 125_900 ms and
    // fetched at 100 gives 25. A snapshot stamped ahead of the clock reads as 0, never negative.
    fun ageSeconds(snapshot: IdentitySnapshot): Long =
        (clock() / 1_000L - snapshot.fetchedAtSeconds).coerceAtLeast(0L)

    companion object {
        private const val OFFLINE = "offline"

        /** Age in seconds beyond which a snapshot counts as stale. */
        const val STALE_AFTER_SECONDS: Long = 60
    }
}
