package raltevio.wallet.you

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import raltevio.wallet.signer.TextSigner

/**
 * The acting-as filter: which one of the signer's groups their activity acts
 * through, or none — personal.
 */
class ActingController(
    private val api: YouApi,
    private val gate: SessionGate,
    private val background: Executor,
    private val main: Executor,
) {
    /** Fires after the acting selection actually changes. */
    var onChange: ((String?) -> Unit)? = null

    var groups: Load<List<MyGroup>> by mutableStateOf(Load.Idle)
        private set

    /** The acting group's address, or null — personal. */
    var acting: String? by mutableStateOf(null)
        private set

    /** The addresses this signer is a member of. */
    val memberOf: Set<String>
        get() = (groups as? Load.Ready)?.value?.mapTo(HashSet()) { it.address } ?: emptySet()

    /**
     * Bumped by every load and clear; a result carrying an older number is discarded.
     */
    private var generation = 0

    /** Reads the signer's groups in the background; only the newest load is applied. */
    fun load(
        signer: TextSigner,
        interactive: Boolean = false,
    ) {
        val id = ++generation
        // A refresh keeps showing the groups already loaded instead of flashing back to loading.
        if (groups !is Load.Ready) groups = Load.Loading
        background.execute {
            val outcome = attempt { gate.run(signer, interactive) { api.groups(it) } }
            // State is written only on the main executor.
            main.execute {
                // A newer load or a clear has happened since this one started.
                if (id != generation) return@execute
                groups = outcome
                // A selection no longer among the loaded groups is dropped.
                if (outcome is Load.Ready && acting != null && outcome.value.none { it.address == acting }) {
                    set(null)
                }
            }
        }
    }

    /** Act through [address] (null → personal). A non-member pick is refused. */
    fun set(address: String?) {
        // Before groups are Ready, memberOf is empty, so only personal can be chosen.
        if (address == null || address in memberOf) {
            // onChange fires only for a real change, never for a repeat pick.
            if (address != acting) {
                acting = address
                onChange?.invoke(address)
            }
        }
    }

    /** The acting group's name, for the pill — null when acting personally. */
    fun actingName(): String? {
        val list = (groups as? Load.Ready)?.value ?: return null
        return list.find { it.address == acting }?.name
    }

    fun clear() {
        // Invalidates any in-flight load; the acting selection itself is left as it is.
        generation += 1
        groups = Load.Idle
    }

}
