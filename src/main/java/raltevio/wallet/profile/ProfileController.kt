package raltevio.wallet.profile

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.Executor
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.signer.TextSigner

/**
 * The profile's counts row and the panels its tiles open: followers, following and sales.
 * Every request is tagged with a generation, and a result from an older generation is dropped.
 */
class ProfileController(
    private val api: ProfileApi,
    private val platformSession: PlatformSession,
    private val background: Executor,
    private val main: Executor,
) {

    sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Failed : State
        /** Signing in threw raltevio.wallet.profile.NeedsVerified. */
        data object NeedsVerified : State
        data class Ready(
            val counts: ProfileCounts,
            /** Null when the sales could not be fetched. */
            val sales: Sales?,
            /** The open panel, if any. */
            val open: Panel? = null,
            /** The followers/following list last opened. */
            val list: FollowList? = null,
        ) : State
    }

    /** The panels a profile tile can open. */
    enum class Panel { FOLLOWERS, FOLLOWING, SALES }

    /** The wallet's listings that sold at least once, and their summed sales count. */
    data class Sales(
        val total: Int,
        val sold: List<OwnListing>,
        /** True when every page of listings was read; false when the walk stopped at [MAX_PAGES]. */
        val complete: Boolean,
        /** Seller of the first listing that is neither rejected nor delisted and names one, if any. */
        val shopSeller: String? = null,
    )

    /** A followers or following list, fetched page by page. */
    data class FollowList(
        val kind: FollowListKind,
        val people: List<FollowPerson> = emptyList(),
        /** The offset to ask for the next page with. */
        val nextOffset: Int = 0,
        /** The last page came back short: there is nothing past this. */
        val done: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false,
    )

    private var generation = 0
    private val stateHolder = mutableStateOf<State>(State.Idle)
    val state: State get() = stateHolder.value
    private fun setState(next: State) { stateHolder.value = next }

    /** Refresh in place: a Ready state stays on screen until the new one lands. */
    fun load(key: TextSigner) {
        val requested = ++generation
        // A Ready profile is not replaced by Loading, so its counts stay visible while refreshing.
        if (state !is State.Ready) setState(State.Loading)
        background.execute {
            val next = try {
                platformSession.signedIn(key) { session ->
                    val counts = api.me(session)
                    // A failure to read the sales leaves them null instead of failing the profile.
                    State.Ready(counts = counts, sales = runCatching { sales(session) }.getOrNull())
                }
            } catch (e: NeedsVerified) {
                // Caught before the general Exception so it is not reported as Failed.
                State.NeedsVerified
            } catch (e: Exception) {
                State.Failed
            }
            main.execute {
                // A newer load, more or clear has moved the generation, so this stale result is
                // discarded.
                if (requested != generation) return@execute
                setState(next)
            }
        }
    }

    /**
     * Open a tile's panel, or close it when it is already open. Opening followers or following
     * fetches the first page when the list has none yet.
     */
    fun toggle(panel: Panel, key: TextSigner) {
        // Only a Ready profile has panels to toggle.
        val ready = state as? State.Ready ?: return
        if (ready.open == panel) { setState(ready.copy(open = null)); return }
        val moment = when (panel) {
            Panel.FOLLOWERS -> FollowListKind.FOLLOWERS
            Panel.FOLLOWING -> FollowListKind.FOLLOWING
            Panel.SALES -> null
        }
        if (moment == null) { setState(ready.copy(open = panel)); return }
        // A reopen of the same kind resumes the list in hand unless it failed; otherwise a fresh
        // list is started.
        val list = ready.list?.takeIf { it.kind == moment && !it.failed }
            ?: FollowList(moment)
        setState(ready.copy(open = panel, list = list))
        // A list already marked done stays empty without a refetch.
        if (list.people.isEmpty() && !list.done) more(key)
    }

    /** Pull the next page of the current follow list. */
    fun more(key: TextSigner) {
        val ready = state as? State.Ready ?: return
        val list = ready.list ?: return
        if (list.loading || list.done) return
        // Shares the counter with load and clear, so starting a page drops any load still in
        // flight, and a later load or clear drops this page.
        val requested = ++generation
        // The loading flag blocks a second request until this one lands; a retry clears failed.
        setState(ready.copy(list = list.copy(loading = true, failed = false)))
        background.execute {
            val outcome = runCatching {
                platformSession.signedIn(key) {
                    api.follows(list.kind, PAGE, list.nextOffset, it)
                }
            }
            main.execute {
                if (requested != generation) return@execute
                val current = state as? State.Ready ?: return@execute
                // The page is kept only while the list is still the kind it was asked for;
                // switching between followers and following discards it.
                val at = current.list?.takeIf { it.kind == list.kind } ?: return@execute
                // The end is judged by the page's raw count, not by how many people it kept; with
                // PAGE 30, 29 raw entries mean done.
                val grown = outcome.fold(
                    onSuccess = { page ->
                        at.copy(
                            people = at.people + page.people,
                            nextOffset = page.nextOffset,
                            // A short page is the end of the list.
                            done = page.rawCount < PAGE,
                            loading = false,
                        )
                    },
                    onFailure = { at.copy(loading = false, failed = true) },
                )
                setState(current.copy(list = grown))
            }
        }
    }

    /** Drop the profile and ignore any request still in flight. */
    fun clear() {
        generation++
        setState(State.Idle)
    }

    /**
     * Every listing of this wallet with at least one sale. Walks the pages and stops at the first
     * short one, or after [MAX_PAGES] pages, in which case [Sales.complete] is false.
     */
    private fun sales(session: String): Sales {
        val sold = mutableListOf<OwnListing>()
        var shop: String? = null
        var offset = 0
        repeat(MAX_PAGES) {
            val page = api.ownListings(LISTINGS_PAGE, offset, session)
            sold += page.filter { it.salesCount > 0 }
            // The shop comes from the first page holding a qualifying listing; later pages cannot
            // replace it.
            if (shop == null) shop = page.firstOrNull { it.status !in NOT_A_SHELF && it.seller != null }?.seller
            // At most MAX_PAGES times LISTINGS_PAGE, 40 × 25 = 1000 listings, are read; a full
            // page of 25 asks for another.
            if (page.size < LISTINGS_PAGE) return Sales(sold.sumOf { it.salesCount }, sold, true, shop)
            offset += page.size
        }
        return Sales(sold.sumOf { it.salesCount }, sold, false, shop)
    }

    companion object {
        /** Page size for own listings. */
        const val LISTINGS_PAGE = 25
        /** The most listing pages read for the sales count. */
        const val MAX_PAGES = 40
        /** Page size for follow lists. */
        const val PAGE = 30
        /** Listing statuses whose seller is not taken as the shop. */
        val NOT_A_SHELF = setOf("rejected", "delisted")
    }
}
