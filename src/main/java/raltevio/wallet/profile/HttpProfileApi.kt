/*
 * Turns session-carrying GET requests through Http into profile values: the caller's counts, one
 * page of a follow list, and one page of the caller's own listings. Each method parses the
 * response body as a map and reads its fields with the require and optional helpers. A missing or
 * mistyped required field, or a negative count, raises JsonException. The paging methods check
 * limit and offset before any request. Only the profile read turns a 403 into NeedsVerified.
 */
package raltevio.wallet.profile

import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.optionalString
import raltevio.wallet.net.requireInt
import raltevio.wallet.net.requireObject
import raltevio.wallet.net.requireString

/** The live profile reads over [Http]. */
class HttpProfileApi(private val http: Http = Http()) : ProfileApi {

    override fun me(session: String): ProfileCounts {
        val body: Map<String, Any?> = try {
            http.getJsonWithSession(ME, session).body
        } catch (rejected: ApiException.Rejected) {
            // Any other rejected status is rethrown unchanged.
            if (rejected.status == FORBIDDEN) throw NeedsVerified(rejected)
            throw rejected
        }
        val profile = body.requireObject("profile")
        return ProfileCounts(
            username = profile.optionalString("username"),
            followers = profile.requireInt("followers").also { it.notNegative() },
            following = profile.requireInt("following").also { it.notNegative() },
        )
    }

    override fun follows(list: FollowListKind, limit: Int, offset: Int, session: String): FollowPage {
        // For example, limit 0 or 101, or offset -1, throws IllegalArgumentException before any
        // request is sent.
        require(limit in 1..MAX_LIMIT && offset >= 0) { "not a page" }
        val body = http.getJsonWithSession("${list.path}?limit=$limit&offset=$offset", session).body
        val profiles = body.list("profiles")
        val people = profiles.mapNotNull { entry ->
            val username = entry.optionalString("username") ?: return@mapNotNull null
            FollowPerson(username = username, bio = entry.optionalString("bio").orEmpty())
        }
        // The count is of every entry the server sent, including those without a username.
        return FollowPage(people, body.requireInt("next_offset"), profiles.size)
    }

    @Throws(JsonException::class)
    override fun ownListings(limit: Int, offset: Int, session: String): List<OwnListing> {
        require(limit in 1..MAX_LIMIT && offset >= 0) { "not a page" }
        val body = http.getJsonWithSession("$LISTINGS?limit=$limit&offset=$offset", session).body
        // An absent or non-numeric planet_id gives 0, and a fractional value is truncated, so 3.7
        // becomes 3.
        return body.list("listings").map { entry ->
            OwnListing(
                address = entry.requireString("address"),
                title = entry.optionalString("title"),
                status = entry.requireString("status"),
                salesCount = entry.requireInt("sales_count").also { it.notNegative() },
                planetId = (entry["planet_id"] as? Double)?.toInt() ?: 0,
                seller = entry.optionalString("seller"),
            )
        }
    }

    /** The list [name] of objects; a field that is absent, not a list, or holds a non-object is a [JsonException]. */
    private fun Map<String, Any?>.list(name: String): List<Map<String, Any?>> {
        val array = this[name] as? List<*> ?: throw JsonException("the response has no list '$name'")
        // A single bad entry fails the whole list rather than being skipped.
        return array.map { entry -> @Suppress("UNCHECKED_CAST") (entry as? Map<String, Any?>)
            ?: throw JsonException("'$name' holds something that is not an object") }
    }

    /**
     * Zero passes, so only values below 0 throw.
     */
    @Throws(JsonException::class)
    private fun Int.notNegative() { if (this < 0) throw JsonException("a negative count") }

    companion object {
        const val ME = "/profiles/me"
        const val LISTINGS = "/shops/listings/mine"
        const val MAX_LIMIT = 100
        private const val FORBIDDEN = 403
    }
}
