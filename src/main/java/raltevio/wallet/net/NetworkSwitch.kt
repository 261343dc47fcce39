package raltevio.wallet.net

import java.io.IOException

/**
 * The one place the wallet changes network.
 */
class NetworkSwitch(
    private val active: Network,
    private val choice: NetworkChoiceStore,
    private val lock: () -> Unit,
    private val restart: () -> Unit,
) {
    /** The network the wallet is not on — the only one it can switch to. */
    val other: Network get() = Network.entries.first { it != active }

    /** Move to [target]. Locks first, writes the choice second, restarts last. */
    @Throws(IOException::class)
    fun switchTo(target: Network) {
        // This fails before locking, so a same-network request changes nothing.
        require(target != active) { "already on ${active.id}" }
        lock()
        // If this throws, restart is skipped and the wallet stays locked.
        choice.write(target)
        restart()
    }
}
