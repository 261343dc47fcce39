package raltevio.wallet.inbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import raltevio.wallet.signer.TextSigner
import raltevio.wallet.you.Load
import raltevio.wallet.you.SessionGate
import raltevio.wallet.you.attempt

/**
 * The Inbox's state, kept apart from any rendering of it.
 *
 * Work that touches [gate] runs on [background]; state is written on [main].
 */
class InboxController(
    private val api: InboxApi,
    private val gate: SessionGate,
    private val background: Executor,
    private val main: Executor,
) {
    /**
     * The unread count. Null until first read, which is different from zero:
     * zero is a fact that has not been established yet.
     */
    var unread by mutableStateOf<Int?>(null)
        private set

    var list by mutableStateOf<Load<List<InboxItem>>>(Load.Idle)
        private set

    /** The next offset to ask for, or -1 when there is no more to ask for. */
    var nextOffset by mutableIntStateOf(-1)
        private set

    /**
     * A fetch that started before [clear] may resolve after it. Each load
     * site compares the generation it started in and drops a stale result.
     */
    private var generation = 0

    fun open(signer: TextSigner, interactive: Boolean = false) {
        // Bumping the generation makes results still in flight from earlier open, more or
        // refreshCount calls stale.
        val generation = ++this.generation
        list = Load.Loading
        background.execute {
            val loaded = attempt {
                gate.run(signer, interactive) { session ->
                    val page = api.page(PAGE, 0, session)
                    // Opening the inbox marks it read. Best effort: a failed
                    // mark-read is not surfaced.
                    if (page.items.any { !it.read }) try {
                        // The mark-read request is sent only when this first page shows an unread
                        // row.
                        api.markAllRead(session)
                    } catch (e: Throwable) {
                        // Ignored on purpose; the page is still shown.
                    }
                    page
                }
            }
            main.execute {
                // A clear or a newer open happened meanwhile, so this result is dropped.
                if (generation != this.generation) return@execute
                list = when (loaded) {
                    is Load.Ready -> Load.Ready(loaded.value.items)
                    is Load.Failed -> loaded
                    Load.NeedsDevice -> Load.NeedsDevice
                    Load.NeedsPass -> Load.NeedsPass
                    // Idle or Loading coming back from attempt still shows as Loading.
                    Load.Idle, Load.Loading -> Load.Loading
                }
                if (loaded is Load.Ready) {
                    // A short page ends the list whatever the server said. For example, 12 rows
                    // against PAGE 30 sets -1.
                    nextOffset = if (loaded.value.items.size < PAGE) -1 else loaded.value.nextOffset
                    // Opening marked everything read, so the count is now zero.
                    unread = 0
                }
            }
        }
    }

    /**
     * Loads the next page and appends it. Rows already shown are filtered
     * out, since a shift on the server can serve a row a second time;
     * [nextOffset] still follows the server's value, so a page that was all
     * duplicates does not end the list.
     */
    fun more(signer: TextSigner) {
        val shown = (list as? Load.Ready)?.value ?: return
        val offset = nextOffset.takeIf { it >= 0 } ?: return
        // The generation is captured without bumping it, so only clear or open can discard this
        // result.
        val generation = this.generation
        background.execute {
            // A failure is dropped silently. The list and nextOffset stay as they were, so the
            // next call retries the same offset.
            val page = runCatching { gate.run(signer, interactive = true) { api.page(PAGE, offset, it) } }.getOrNull()
            main.execute {
                if (generation != this.generation || page == null) return@execute
                val seen = shown.mapTo(HashSet()) { it.id }
                val fresh = page.items.filter { it.id !in seen }
                list = Load.Ready(shown + fresh)
                nextOffset = if (page.items.size < PAGE) -1 else page.nextOffset
            }
        }
    }

    /**
     * Reads the unread count without prompting. A failed read leaves the
     * count unknown rather than reporting an error.
     */
    fun refreshCount(signer: TextSigner) {
        val generation = this.generation
        background.execute {
            val count = runCatching { gate.run(signer, interactive = false) { api.unread(it) } }.getOrNull()
            // A failed read sets the count to null, meaning unknown, and overwrites any earlier
            // value.
            main.execute { if (generation == this.generation) unread = count }
        }
    }

    /** Forgets everything shown and discards results still in flight. */
    fun clear() {
        // Bumping the generation makes every fetch still in flight drop its result.
        generation += 1
        unread = null
        list = Load.Idle
        nextOffset = -1
    }

    companion object {
        const val POLL_MILLIS = 60_000L

        /** Rows per page; short of the server's limit of 100. */
        const val PAGE = 30
    }
}
