// Stand-in servers (stubs/server): the platform's inbox, for the signed-in wallet's identity (or the
// wallet, before it has one): notifications are what a run or a test posts (StandIns.notify), each
// also pushed to the identity's push subscriptions as `{"v":1,"id","kind","path"}`.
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
    )

    private fun ownerOf(wallet: String) = platform.identityOf(wallet)?.address ?: wallet

    private fun notesOf(call: Call): List<Note> = notes[ownerOf(platform.wallet(call))].orEmpty()

    /** The page's limit (1 to 100) and offset; the session is checked first. */
    private fun limits(call: Call): Pair<Int, Int> {
        platform.wallet(call)
        return call.page()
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
        val KIND = Regex("^[a-z_]{1,32}$")
    }
}
