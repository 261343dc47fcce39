package raltevio.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.Executor
import raltevio.wallet.portfolio.Holders
import raltevio.wallet.portfolio.PortfolioSnapshot
import raltevio.wallet.portfolio.PortfolioSource

/**
 * Loads a portfolio snapshot on [background] and publishes the result as
 * observable [state] on [main], keeping the last snapshot while refreshing.
 */
class PortfolioController(
    private val source: PortfolioSource,
    private val background: Executor,
    private val main: Executor,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    sealed interface State {
        data object Idle : State

        /** First load, nothing cached yet. */
        data object Loading : State

        /** [refreshing] is true while a newer snapshot is being fetched. */
        data class Ready(val snapshot: PortfolioSnapshot, val refreshing: Boolean) : State

        /** The fetch failed; [snapshot] is the last cached data, if any. */
        data class Failed(val snapshot: PortfolioSnapshot?, val reason: String) : State
    }

    var state: State by mutableStateOf(State.Idle)
        private set

    // Bumped by refresh() and clear(); results from an earlier generation are dropped.
    private var generation = 0

    fun refresh(holders: Holders) {
        // Captured before loading, so a failure restores the snapshot shown when this refresh
        // began.
        val cached = (state as? State.Ready)?.snapshot
            ?: (state as? State.Failed)?.snapshot
        state = if (cached == null) State.Loading else State.Ready(cached, refreshing = true)
        // Each refresh takes a new ticket, so an earlier one that answers last cannot overwrite it.
        val ticket = ++generation
        background.execute {
            try {
                val snapshot = source.load(holders)
                main.execute {
                    // After clear() or a newer refresh, the ticket no longer matches and late
                    // results are dropped.
                    if (ticket == generation) state = State.Ready(snapshot, refreshing = false)
                }
            } catch (offline: IOException) {
                // Cached data survives; the reason says what failed.
                main.execute {
                    if (ticket != generation) return@execute
                    state = State.Failed(cached, offline.message ?: OFFLINE)
                }
            } catch (failed: Exception) {
                main.execute {
                    if (ticket != generation) return@execute
                    // With no message, the class name is the reason, e.g. IllegalStateException.
                    state = State.Failed(cached, failed.message ?: failed.javaClass.simpleName)
                }
            }
        }
    }

    fun clear() {
        // Background loads already running are not stopped; only their results are ignored.
        generation++
        state = State.Idle
    }

    /**
     * A clock earlier than fetchedAtMillis gives 0: clock 1_000, fetched 1_500 yields 0, not -500.
     */
    fun ageMillis(snapshot: PortfolioSnapshot): Long =
        (clock() - snapshot.fetchedAtMillis).coerceAtLeast(0)

    companion object {
        const val STALE_AFTER_MILLIS: Long = 60_000
        // Reason used when an IOException carries no message.
        private const val OFFLINE = "offline"
    }
}
