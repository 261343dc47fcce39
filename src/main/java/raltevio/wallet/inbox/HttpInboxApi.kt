/*
 * Fetches inbox notifications over HTTP using a session token. page checks its range, maps the
 * "notifications" array to InboxItem rows, and returns the server's next_offset. unread reads a
 * single count, and markAllRead posts an empty body.
 */
package raltevio.wallet.inbox

import raltevio.wallet.net.Http
import raltevio.wallet.net.objectList
import raltevio.wallet.net.optionalString
import raltevio.wallet.net.requireInt
import raltevio.wallet.net.requireString

class HttpInboxApi(private val http: Http = Http()) : InboxApi {

    override fun page(limit: Int, offset: Int, session: String): InboxPage {
        // The limit must be between 1 and 100 and the offset non-negative; a limit of 0 or an
        // offset of -1 throws IllegalArgumentException before any request is made.
        require(limit in 1..MAX_LIMIT && offset >= 0) { "not a page" }
        val body = http.getJsonWithSession("/notifications?limit=$limit&offset=$offset", session).body
        // A missing product becomes "" and a missing href falls back to "/notifications". A read
        // field that is absent or not a Boolean counts as unread.
        val items = body.objectList("notifications").map { e ->
            InboxItem(
                id = e.requireString("id"),
                kind = e.requireString("kind"),
                product = e.optionalString("product").orEmpty(),
                href = e.optionalString("href") ?: "/notifications",
                excerpt = e.optionalString("excerpt"),
                actorLabel = e.optionalString("actor_label"),
                read = e["read"] as? Boolean ?: false,
                pinnedUntil = e.optionalString("pinned_until"),
                createdAt = e.optionalString("created_at"),
            )
        }
        // next_offset comes from the server; the caller follows it rather
        // than advancing its own count.
        return InboxPage(items, body.requireInt("next_offset"))
    }

    override fun unread(session: String): Int =
        http.getJsonWithSession("/notifications/unread_count", session).body.requireInt("unread")

    override fun markAllRead(session: String) {
        // The response is discarded, so nothing from the server's reply reaches the caller.
        http.postJsonWithSession("/notifications/read", emptyMap(), session)
    }

    private companion object {
        /** Largest page size [page] accepts. */
        const val MAX_LIMIT = 100
    }
}
