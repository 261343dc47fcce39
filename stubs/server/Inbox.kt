// Stand-in servers (stubs/server): the platform's profile lists and inbox (SERVERS.md §3.9), for the
// signed-in wallet's identity (or the wallet, before it has one). The stand-ins keep no social graph
// or shop, so those lists are empty; notifications are what a run or a test posts (StandIns.notify),
// each also pushed to the identity's push subscriptions as `{"v":1,"id","kind","path"}`.
package stubs.server

import java.time.Instant

class Inbox(private val platform: Platform, private val push: PushGateway) {
    private class Note(val id: String, val kind: String, val excerpt: String?, val path: String?, val created: Long) {
        var read = false
    }

    /** Notifications, newest last, by the identity (or wallet) they are for. */
    private val notes = HashMap<String, MutableList<Note>>()

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /notifications" to ::page,
        "GET /notifications/unread_count" to { call -> mapOf("unread" to notesOf(call).count { !it.read }) },
        "POST /notifications/read" to { call -> notesOf(call).forEach { it.read = true }; emptyMap() },
        "GET /profiles/me/followers" to { call -> limits(call).let { (_, offset) -> mapOf("profiles" to emptyList<Any>(), "next_offset" to offset) } },
        "GET /profiles/me/following" to { call -> limits(call).let { (_, offset) -> mapOf("profiles" to emptyList<Any>(), "next_offset" to offset) } },
        "GET /shops/listings/mine" to { call -> limits(call); mapOf("listings" to emptyList<Any>()) },
    )

    private fun ownerOf(wallet: String) = platform.identityOf(wallet)?.address ?: wallet

    private fun notesOf(call: Call): List<Note> = notes[ownerOf(platform.wallet(call))].orEmpty()

    /** The page's limit (1 to 100) and offset; the session is checked first. */
    private fun limits(call: Call): Pair<Int, Int> {
        platform.wallet(call)
        val limit = call.query["limit"]?.toIntOrNull()?.takeIf { it in 1..MAX_LIMIT } ?: refuse(400, "BAD_REQUEST", "limit is 1 to $MAX_LIMIT")
        val offset = call.query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
        return limit to offset
    }

    private fun page(call: Call): Map<String, Any?> {
        val (limit, offset) = limits(call)
        val page = notesOf(call).asReversed().drop(offset).take(limit)
        return mapOf(
            "notifications" to page.map { n ->
                buildMap {
                    put("id", n.id)
                    put("kind", n.kind)
                    put("product", "raltevio")
                    n.path?.let { put("href", it) }
                    n.excerpt?.let { put("excerpt", it) }
                    put("read", n.read)
                    put("created_at", Instant.ofEpochMilli(n.created).toString())
                }
            },
            "next_offset" to offset + page.size,
        )
    }

    /** Posts a notification of [kind] to [owner] (an identity, or a wallet) and pushes it; returns its id. */
    fun notify(owner: String, kind: String, excerpt: String?, path: String?): String {
        require(KIND.matches(kind)) { "a kind is 1 to 32 of a-z and _" }
        require(path == null || path.startsWith("/")) { "a path is the platform's own, from /" }
        val id = B64Url.encode(Crypto.randomBytes(12))
        val to = ownerOf(owner)
        notes.getOrPut(to) { mutableListOf() } += Note(id, kind, excerpt, path, System.currentTimeMillis())
        push.deliver(to, buildMap { put("v", 1); put("id", id); put("kind", kind); path?.let { put("path", it) } })
        return id
    }

    private companion object {
        const val MAX_LIMIT = 100
        val KIND = Regex("^[a-z_]{1,32}$")
    }
}
