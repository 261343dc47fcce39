package raltevio.wallet.nft

import java.io.IOException
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.optionalString

/**
 * Lists the NFTs a wallet holds through the backend's NFT index endpoint ([PATH]).
 *
 * The backend may answer `503 {"error": "no_nft_index"}` — see [NO_NFT_INDEX] — which is a
 * state, not an outage: [assetsByOwner] then returns null instead of throwing.
 */
class DasClient(private val http: Http = Http()) {
    /**
     * Every NFT [owner] holds, walking at most [MAX_PAGES] pages.
     *
     * Follows the page size the backend echoes back; a page shorter than it ends the walk.
     * [Page.truncated] is set when the last allowed page was still full.
     *
     * Null when the index isn't available yet.
     */
    @Throws(IOException::class)
    fun assetsByOwner(owner: String): Page? {
        // Collects the parsed assets from every page walked, so a listing spans up to MAX_PAGES
        // requests.
        val assets = mutableListOf<DasAsset>()
        for (pageNumber in 1..MAX_PAGES) {
            // A missing index on any page discards the pages already read, so the caller sees null
            // rather than a partial list.
            val (items, limit) = page(owner, pageNumber) ?: return null
            items.forEach { raw -> parse(raw, owner)?.let(assets::add) }
            // Compares the page's object entries against the echoed limit before parse drops any,
            // so filtered-out NFTs don't end the walk early.
            if (items.size < limit) return Page(assets, truncated = false)
        }
        // Every allowed page came back full. With a limit of 1000 that is 10,000 entries, and more
        // may exist.
        return Page(assets, truncated = true)
    }

    /**
     * One page of results: the `items` entries that are objects, and the `limit` the backend
     * echoed back.
     *
     * Null when the index has no reader yet — routine for a fresh backend, not an error.
     */
    @Throws(DasException::class)
    private fun page(owner: String, page: Int): Pair<List<Map<String, Any?>>, Int>? {
        val raw = try {
            http.postJson(
                PATH,
                mapOf("owner" to owner, "page" to page, "limit" to PAGE_LIMIT),
                MAX_RESPONSE_BYTES,
            )
        } catch (e: ApiException.Rejected) {
            // Only this exact status and reason pair means "no index yet". Any other 503 is a
            // failure.
            if (e.status == HTTP_SERVICE_UNAVAILABLE && e.reason == NO_NFT_INDEX) return null
            throw DasException("the NFT index failed (${e.status}${e.reason?.let { ", $it" } ?: ""})", e)
        } catch (e: ApiException.Unreachable) {
            throw DasException("the NFT index could not be reached", e)
        } catch (e: ApiException.Malformed) {
            throw DasException("the NFT index did not answer with JSON", e)
        }
        return try {
            val items = raw["items"] as? List<*>
                ?: throw DasException("the NFT index answered without items")
            // JSON numbers arrive as Double, so 1000.0 becomes 1000. A limit of 0 or less is
            // rejected because no page could ever be shorter than it.
            val limit = (raw["limit"] as? Double)?.toInt()?.takeIf { it > 0 }
                ?: throw DasException("the NFT index answered without its page size")
            Pair(items.filterIsInstance<Map<String, Any?>>(), limit)
        } catch (e: JsonException) {
            throw DasException("the NFT index's answer was incomplete", e)
        }
    }

    /**
     * Null for anything without an id, fungible, burnt, or owned by someone other than [owner].
     */
    private fun parse(item: Map<String, Any?>, owner: String): DasAsset? {
        val id = optionalString(item, "id")?.takeIf(String::isNotEmpty) ?: return null
        val interfaceName = optionalString(item, "interface").orEmpty()
        // A missing interface becomes the empty string, which is not in FUNGIBLE, so the asset is
        // kept.
        if (interfaceName in FUNGIBLE) return null
        // Only a literal true drops the asset, so a missing or non-boolean burnt keeps it.
        if (item["burnt"] == true) return null
        val itemOwner = optionalString(item, "owner")
        // A missing or empty owner is taken as belonging to the requested owner.
        if (!itemOwner.isNullOrEmpty() && itemOwner != owner) return null
        return DasAsset(
            id = id,
            standard = interfaceName,
            name = optionalString(item, "name")?.trim()?.takeIf(String::isNotEmpty),
            collection = optionalString(item, "collection")?.takeIf(String::isNotEmpty),
            compressed = item["compressed"] == true,
        )
    }

    /**
     * @property truncated more NFTs may exist beyond [MAX_PAGES]' last page.
     */
    class Page(val assets: List<DasAsset>, val truncated: Boolean)

    companion object {
        /** The backend's NFT index endpoint. */
        const val PATH = "/das"

        /** The backend's reason code for "no NFT index available yet". */
        const val NO_NFT_INDEX = "no_nft_index"

        /** Page size requested from the backend. */
        private const val PAGE_LIMIT = 1_000

        /** Response size cap per page. */
        private const val MAX_RESPONSE_BYTES = 1_048_576

        /** Upper bound on pages walked per listing. */
        private const val MAX_PAGES = 10

        private const val HTTP_SERVICE_UNAVAILABLE = 503

        /** Fungible interfaces the index reports; those aren't NFTs. */
        private val FUNGIBLE = setOf("FungibleToken", "FungibleAsset")
    }
}
