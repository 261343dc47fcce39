// Stand-in servers (stubs/server): the platform's "You" API for the signed-in wallet: its profile and
// money read from the stand-in ledger, the sponsored withdrawal from the Balance and move into it
// (built by the relayer in the shapes of stubs/FORMATS.md), and account deletion by a signed statement.
// Calls behind the pass answer 403 unless the identity's verified pass is valid. Connected apps,
// questions, answers, posts, withheld posts and jury seats are what a test puts there
// (StandIns.content), a profile's bio, followers, following and listings with their sales what it
// sets up (StandIns.profile, StandIns.listing), and an identity's groups the ones a set-up made for
// it (StandIns.group), as the platform's other pages would make them.
package stubs.server

class You(private val ledger: Ledger, private val platform: Platform, private val relayer: Relayer, private val verification: Verification) {
    private class Challenge(val wallet: String, val statement: String, val expires: Long)

    private val challenges = HashMap<String, Challenge>()

    /** What an owner has made elsewhere on the platform, by kind ("app", "question", "answer", "post", "withheld", "jury"). */
    private class Content(val kind: String, val id: String, val text: String)

    private val contents = HashMap<String, MutableList<Content>>()

    /** Whether publishing a withheld post goes through now (otherwise 503, "not yet"). */
    var publishing = true

    /** Adds content of [kind] for [owner] (a wallet or its identity); returns its id. */
    fun add(owner: String, kind: String, text: String): String {
        require(kind in KINDS) { "a kind is one of $KINDS" }
        val id = B64Url.encode(Crypto.randomBytes(9))
        contents.getOrPut(platform.identityOf(owner)?.address ?: owner) { mutableListOf() } += Content(kind, id, text)
        return id
    }

    private fun mine(call: Call, kind: String): List<Content> {
        val wallet = platform.wallet(call)
        return contents[platform.identityOf(wallet)?.address ?: wallet].orEmpty().filter { it.kind == kind }
    }

    private fun posts(call: Call, kind: String) = mapOf("posts" to mine(call, kind).map { mapOf("id" to it.id, "body" to it.text) })

    private fun revoke(call: Call): Map<String, Any?> {
        val app = mine(call, "app").find { it.id == call.params[0] } ?: refuse(404, "NOT_FOUND", "no app is connected as ${call.params[0]}")
        contents.values.forEach { it.remove(app) }
        return emptyMap()
    }

    private fun publish(call: Call): Map<String, Any?> {
        verified(call)
        val post = mine(call, "withheld").find { it.id == call.params[0] } ?: refuse(404, "NOT_FOUND", "no withheld post ${call.params[0]}")
        if (!publishing) refuse(503, "NOT_YET", "publishing is not open yet; try later")
        contents.values.forEach { list -> list.indexOf(post).takeIf { it >= 0 }?.let { list[it] = Content("post", post.id, post.text) } }
        return mapOf("published" to true)
    }

    /** An owner's profile as the platform's profile pages, follows and shop leave it. */
    private class Social {
        var bio = ""
        var payout = 0L
        /** Each a profile as the lists give it: a username and a bio. */
        val followers = mutableListOf<Map<String, Any?>>()
        val following = mutableListOf<Map<String, Any?>>()
        val listings = mutableListOf<Map<String, Any?>>()
    }

    private val socials = HashMap<String, Social>()

    private fun ownerOf(wallet: String) = platform.identityOf(wallet)?.address ?: wallet

    private fun socialOf(call: Call) = socials[ownerOf(platform.wallet(call))] ?: Social()

    /**
     * Sets [owner]'s bio and estimated payout when given, and adds [followers] and [following]
     * (each a username to its bio).
     */
    fun profile(owner: String, bio: String?, payout: Long?, followers: Map<String, Any?>, following: Map<String, Any?>) {
        val social = socials.getOrPut(ownerOf(owner)) { Social() }
        bio?.let { social.bio = it }
        payout?.let { social.payout = it }
        social.followers += followers.map { (username, about) -> mapOf("username" to username, "bio" to about) }
        social.following += following.map { (username, about) -> mapOf("username" to username, "bio" to about) }
    }

    /** Adds a listing titled [title] to [owner]'s shop, sold [sales] times; returns its address. */
    fun listing(owner: String, title: String, sales: Int): String = Base58.encode(Crypto.randomBytes(32)).also {
        val seller = ownerOf(owner)
        socials.getOrPut(seller) { Social() }.listings +=
            mapOf("address" to it, "title" to title, "status" to "active", "sales_count" to sales, "seller" to seller)
    }

    /** The part of [list] that the call's limit (1 to 100) and offset ask for, and the offset after it. */
    private fun <T> page(call: Call, list: List<T>): Pair<List<T>, Int> {
        val (limit, offset) = call.page()
        return list.drop(offset).take(limit).let { it to offset + it.size }
    }

    private fun people(call: Call, list: List<Map<String, Any?>>) = page(call, list).let { (profiles, next) -> mapOf("profiles" to profiles, "next_offset" to next) }

    /** The groups each identity controls, by identity address. */
    private val groups = HashMap<String, MutableList<Map<String, Any?>>>()

    /** Makes a group named [name] that [identity] controls; returns its address. */
    fun group(identity: String, name: String): String = Base58.encode(Crypto.randomBytes(32)).also {
        groups.getOrPut(identity) { mutableListOf() } += mapOf("address" to it, "name" to name)
    }

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "GET /profiles/me" to ::profile,
        "GET /groups/mine" to { call -> mapOf("groups" to groups[verified(call).second.address].orEmpty()) },
        "POST /bonn/withdraw" to ::withdraw,
        "GET /oidc/grants" to { call -> mapOf("grants" to mine(call, "app").map { mapOf("integration" to it.id, "app_name" to it.text) }) },
        "DELETE /oidc/grants/{}" to ::revoke,
        "GET /profiles/me/money" to ::money,
        "POST /bonn/move-to-balance" to ::moveToBalance,
        "GET /account/deletion" to ::deletionPreview,
        "POST /account/deletion/challenge" to ::deletionChallenge,
        "POST /account/deletion" to ::delete,
        "GET /auth/me/dashboard" to { call ->
            mapOf(
                "posted" to mapOf("content" to mine(call, "question").map { mapOf("id" to it.id, "title" to it.text) }),
                "submitted" to mapOf("responses" to mine(call, "answer").map { mapOf("content_id" to it.id, "parent_title" to it.text) }),
            )
        },
        "GET /profiles/{}/posts" to { call -> posts(call, "post") },
        "GET /jury/active" to { call -> verified(call); mapOf("tasks" to mine(call, "jury").map { mapOf("task_id" to it.id, "source_type" to it.text, "bucket" to "staked") }) },
        "GET /posts/mine/withheld" to { call -> verified(call); posts(call, "withheld") },
        "POST /posts/{}/publish-unboosted" to ::publish,
        "GET /profiles/me/followers" to { call -> people(call, socialOf(call).followers) },
        "GET /profiles/me/following" to { call -> people(call, socialOf(call).following) },
        "GET /shops/listings/mine" to { call -> mapOf("listings" to page(call, socialOf(call).listings).first) },
    )

    /** The session's wallet and identity. */
    private fun identified(call: Call): Pair<String, Platform.Identity> {
        val wallet = platform.wallet(call)
        return wallet to (platform.identityOf(wallet) ?: refuse(403, "NO_IDENTITY", "this wallet has no identity"))
    }

    /** As [identified], for calls behind a valid verified pass. */
    private fun verified(call: Call): Pair<String, Platform.Identity> = identified(call).also { (_, identity) ->
        val d = ledger.account(Product.passAddress(identity.address))?.takeIf { it.owner == Product.SAS }?.data
        val length = d?.takeIf { it.size >= 101 }?.let { Le.u32(it, 97).toInt() }
        val valid = d != null && length == 9 && d.size >= 141 + length && d[109] == 1.toByte() &&
            Le.u64(d, 133 + length).let { it == 0L || it > Product.now() }
        if (!valid) refuse(403, "PASS_REQUIRED", "this needs a valid verified pass")
    }

    private fun bonn(owner: String): Long =
        ledger.account(Token.associatedAddress(owner, Product.BONN_MINT, Programs.TOKEN))?.data?.let(Token::amount) ?: 0L

    private fun amount(call: Call): Long =
        call.body.text("amount").takeIf { it.matches(Regex("0|[1-9][0-9]{0,18}")) }?.toLongOrNull() ?: refuse(400, "BAD_REQUEST", "'amount' is not a base-unit count")

    private fun profile(call: Call): Map<String, Any?> {
        val (wallet, identity) = verified(call)
        val social = socialOf(call)
        return mapOf("profile" to buildMap {
            identity.username?.let { put("username", it) }
            put("bio", social.bio)
            put("bonn", mapOf("liquid_bonn" to "${bonn(wallet)}", "purse_bonn" to "${bonn(identity.address)}", "estimated_payout" to "${social.payout}"))
            put("followers", social.followers.size)
            put("following", social.following.size)
            put("commission_categories", emptyList<Any>())
            put("studio_planets", emptyList<Any>())
        })
    }

    private fun money(call: Call): Map<String, Any?> {
        val (_, identity) = verified(call)
        val keys = Product.Card.read(ledger.account(identity.address))?.authorities() ?: listOf(platform.wallet(call))
        return mapOf("accounts" to keys.map { mapOf("address" to it, "kind" to (verification.keyKinds[it] ?: "linked_wallet")) })
    }

    private fun withdraw(call: Call): Map<String, Any?> {
        val (wallet, identity) = verified(call)
        val amount = amount(call)
        val destination = call.body.address("destination")
        val terms = ledger.account(Product.economicsConfig)!!.data
        val fee = Le.u64(terms, 9)
        if (amount < Le.u64(terms, 1) || amount < fee) refuse(400, "BELOW_MINIMUM", "below the withdrawal minimum of ${Le.u64(terms, 1)}")
        if (Product.Card.read(ledger.account(identity.address))?.pending != null) refuse(409, "ROTATION_PENDING", "the Balance is locked while a rotation is pending")
        if (bonn(identity.address) < amount) refuse(403, "INSUFFICIENT_BONN", "the Balance holds less than that")
        val tx = relayer.build(listOf(VaultIx.withdraw(relayer.feePayer.address, wallet, identity.address, destination, amount)))
        return mapOf("transaction" to tx, "amount" to "$amount", "fee" to "$fee", "net" to "${amount - fee}", "destination" to destination)
    }

    private fun moveToBalance(call: Call): Map<String, Any?> {
        val (wallet, identity) = verified(call)
        val amount = amount(call)
        if (amount == 0L || bonn(wallet) < amount) refuse(403, "INSUFFICIENT_BONN", "this key holds less than that")
        val createPurse = ledger.account(Product.purse(identity.address)) == null
        val tx = relayer.build(VaultIx.moveToBalance(relayer.feePayer.address, wallet, identity.address, amount, createPurse))
        return mapOf("transaction" to tx, "amount" to "$amount", "key" to wallet)
    }

    // Deletion: the platform forgets the identity's username, password and key vault; the chain keeps its card.

    private fun confirmText(identity: Platform.Identity) = "delete ${identity.username ?: "my account"}"

    private fun deletionPreview(call: Call): Map<String, Any?> {
        val (_, identity) = identified(call)
        return buildMap {
            put("identity_address", identity.address)
            identity.username?.let { put("username", it) }
            put("confirm_text", confirmText(identity))
            put("blockers", emptyMap<String, Any>())
            put("purse_bonn", "${bonn(identity.address)}")
        }
    }

    private fun deletionChallenge(call: Call): Map<String, Any?> {
        val (wallet, identity) = identified(call)
        val nonce = Base58.encode(Crypto.randomBytes(16))
        val statement = "Raltevio account deletion v1\nDelete this account permanently.\nIdentity: ${identity.address}\n" +
            "Username: ${identity.username ?: "(none)"}\nNonce: $nonce"
        challenges[nonce] = Challenge(wallet, statement, System.currentTimeMillis() + Platform.CHALLENGE_MILLIS)
        return buildMap {
            put("nonce", nonce)
            put("identity_address", identity.address)
            identity.username?.let { put("username", it) }
            put("statement", statement)
        }
    }

    private fun delete(call: Call): Map<String, Any?> {
        val (wallet, identity) = identified(call)
        val challenge = challenges.remove(call.body.text("nonce"))?.takeIf { it.wallet == wallet && it.expires > System.currentTimeMillis() }
            ?: refuse(401, "CHALLENGE_EXPIRED", "the nonce was not issued to this wallet, was used or has expired")
        platform.checkSignature(wallet, challenge.statement, call.body)
        if (call.body.text("confirm") != confirmText(identity)) refuse(400, "CONFIRM_MISMATCH", "type \"${confirmText(identity)}\" to confirm")
        if (bonn(identity.address) > 0 && call.body["forfeit_funds"] != true) refuse(409, "FUNDS_REMAIN", "the Balance still holds BONN")
        platform.identities.remove(identity.address)
        platform.enrolled.values.removeAll { it == identity.address }
        return mapOf("deleted" to true)
    }

    private companion object {
        val KINDS = setOf("app", "question", "answer", "post", "withheld", "jury")
    }
}
