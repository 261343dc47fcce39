package raltevio.wallet.profile

import raltevio.wallet.net.JsonException

/** The profile and social reads of a signed-in user, each carrying the session. */
interface ProfileApi {

    /** The caller's own profile. */
    fun me(session: String): ProfileCounts

    /** A list, one page. `limit` must be in 1..100 and `offset` zero or more. */
    fun follows(list: FollowListKind, limit: Int, offset: Int, session: String): FollowPage

    /** The caller's own listings, one page. */
    @Throws(JsonException::class)
    fun ownListings(limit: Int, offset: Int, session: String): List<OwnListing>
}
