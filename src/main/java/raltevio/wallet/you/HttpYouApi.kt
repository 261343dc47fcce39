package raltevio.wallet.you

import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.baseUnits
import raltevio.wallet.net.objectList
import raltevio.wallet.net.optionalString
import raltevio.wallet.net.requireObject
import raltevio.wallet.net.requireString
import raltevio.wallet.signer.TextSignature

/**
 * [YouApi] over [Http] and the backend's own wire models.
 *
 * Calls that sit behind the pass go through [verified], which turns a 403
 * into [NeedsPass].
 *
 * The responses are turned into this module's own plain types, so nothing
 * upstream ever reads the wire's names.
 */
class HttpYouApi(private val http: Http = Http()) : YouApi {

    override fun me(session: String): OwnProfile {
        // A 403 from this read becomes NeedsPass unless its code is INSUFFICIENT_BONN; any other
        // failure passes through unchanged.
        val body = verified { http.getJsonWithSession("/profiles/me", session) }.body
        val profile = body.requireObject("profile")
        // If bonn is absent or not an object, all three amounts are null rather than zero.
        val bonn = profile["bonn"] as? Map<String, Any?>
        val planets = profile["studio_planets"] as? List<*>
        // Studio membership holds when either list is non-empty; an absent or non-list value
        // counts as empty.
        return OwnProfile(
            username = profile.optionalString("username"),
            bio = profile.optionalString("bio") ?: "",
            walletBonn = bonn?.baseUnits("liquid_bonn"),
            purseBonn = bonn?.baseUnits("purse_bonn"),
            estimatedPayout = bonn?.baseUnits("estimated_payout"),
            hasStudio =
                !(profile["commission_categories"] as? List<*>).isNullOrEmpty() ||
                    !planets.isNullOrEmpty(),
        )
    }

    override fun groups(session: String): List<MyGroup> =
        // A row without an address fails the read; a missing name does not.
        verified { http.getJsonWithSession("/groups/mine", session) }.body
            .objectList("groups").map { g ->
                MyGroup(
                    address = g.requireString("address"),
                    name = g.optionalString("name"),
                )
            }

    override fun buildWithdraw(amount: ULong, destination: String, session: String): WithdrawQuote {
        // The amount is sent as an unsigned decimal string of base units.
        val body = verified {
            // ULong.toString gives plain digits with no sign, from 0 up to 18446744073709551615.
            http.postJsonWithSession(
                path = "/bonn/withdraw",
                body = mapOf(
                    "amount" to amount.toString(),
                    "destination" to destination,
                ),
                session = session,
            )
        }.body
        // The POST has already succeeded when a missing amount, fee or net throws here.
        return WithdrawQuote(
            transaction = body.requireString("transaction"),
            amount = body.baseUnits("amount")
                ?: throw JsonException("the withdrawal names no amount"),
            fee = body.baseUnits("fee")
                ?: throw JsonException("the withdrawal names no fee"),
            net = body.baseUnits("net")
                ?: throw JsonException("the withdrawal names no net amount"),
            destination = body.requireString("destination"),
        )
    }

    override fun connectedApps(session: String): List<ConnectedApp> {
        // This call is not wrapped in verified, so a 403 stays a plain Rejected and never becomes
        // NeedsPass.
        val grants = http.getJsonWithSession("/oidc/grants", session).body.objectList("grants")
        return grants.map { g ->
            ConnectedApp(
                integration = g.requireString("integration"),
                group = g.optionalString("group") ?: "",
                appName = g.optionalString("app_name"),
                scopes = (g["granted_scope"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                cardShown = g["card_shown"] as? Boolean ?: false,
            )
        }
    }

    override fun accountKinds(session: String): Map<String, String> {
        // The address is the join key, and without it a key has no name.
        val accounts = verified { http.getJsonWithSession("/profiles/me/money", session) }
            .body.objectList("accounts")
        // If two rows share an address, the later row's kind wins, and a row without a kind fails
        // the whole read.
        return accounts.associate { account ->
            account.requireString("address") to account.requireString("kind")
        }
    }

    override fun buildMoveToBalance(amount: ULong, session: String): MoveToBalanceBuild {
        val body = verified {
            http.postJsonWithSession(
                path = "/bonn/move-to-balance",
                body = mapOf("amount" to amount.toString()),
                session = session,
            )
        }.body
        return MoveToBalanceBuild(
            transaction = body.requireString("transaction"),
            amount = body.baseUnits("amount")
                ?: throw JsonException("'amount' is missing"),
            key = body.requireString("key"),
        )
    }

    override fun revokeApp(integration: String, session: String) {
        // A literal plus is encoded as %2B before the fold, so only spaces become %20; "a b/c" is
        // sent as "a%20b%2Fc".
        http.deleteWithSession("/oidc/grants/" + encode(integration), session)
    }

    override fun deletionPreview(session: String): DeletionPreview {
        val body = http.getJsonWithSession("/account/deletion", session).body
        // Blocker categories stay keys; counts of zero or less are dropped here.
        val blockers = (body["blockers"] as? Map<String, Any?>).orEmpty()
            .mapNotNull { (name, count) ->
                val n = (count as? Double)?.toInt()?.takeIf { it > 0 }
                // toInt truncates, so 0.9 becomes 0 and is dropped, and a count that is not a
                // number is dropped too; {"posts": 3.0, "tips": 0.0} gives {"posts": 3}.
                n?.let { name to it }
            }.toMap()
        return DeletionPreview(
            identity = body.requireString("identity_address"),
            username = body.optionalString("username"),
            confirmText = body.requireString("confirm_text"),
            blockers = blockers,
            purseBonn = body.baseUnits("purse_bonn"),
        )
    }

    override fun deletionChallenge(session: String): DeletionChallenge {
        // The challenge is requested with an empty JSON object as its body.
        val body = http.postJsonWithSession("/account/deletion/challenge", emptyMap<String, Any?>(), session).body
        return DeletionChallenge(
            nonce = body.requireString("nonce"),
            identity = body.requireString("identity_address"),
            username = body.optionalString("username"),
            statement = body.requireString("statement"),
        )
    }

    override fun deleteAccount(
        nonce: String,
        signature: String,
        format: TextSignature.Format,
        confirm: String,
        forfeitFunds: Boolean,
        session: String,
    ) {
        // The signature format is only sent when the format has a wire name.
        val body = http.postJsonWithSession(
            path = "/account/deletion",
            body = mapOf(
                "nonce" to nonce,
                "signature" to signature,
                "confirm" to confirm,
                "forfeit_funds" to forfeitFunds,
            ) + format.wire?.let { mapOf("signature_format" to it) }.orEmpty(),
            session = session,
        ).body
        // A 2xx alone is not taken as deletion: the backend must answer `deleted: true`.
        if (body["deleted"] != true) {
            // Only a Boolean true passes; a string "true" or the number 1 is treated as not
            // deleted.
            throw JsonException("the backend did not say the account was deleted")
        }
    }

    override fun dashboard(session: String): Dashboard {
        // A missing text falls back to empty; a missing list fails the whole read.
        val body = http.getJsonWithSession("/auth/me/dashboard", session).body
        val posted = body.requireObject("posted")
            .objectList("content")
            .map { q ->
                OwnQuestion(
                    id = q.requireString("id"),
                    title = q.optionalString("title") ?: "",
                    status = q.optionalString("status") ?: "",
                )
            }
        val submitted = body.requireObject("submitted")
            .objectList("responses")
            .map { r ->
                OwnAnswer(
                    questionId = r.requireString("content_id"),
                    questionTitle = r.optionalString("parent_title") ?: "",
                    status = r.optionalString("status") ?: "",
                )
            }
        return Dashboard(questions = posted, answers = submitted)
    }

    override fun posts(username: String, session: String): List<OwnPost> {
        // Only the first PAGE rows from offset 0 are fetched; later posts are never requested.
        val rows = http.getJsonWithSession("/profiles/" + encode(username) + "/posts?limit=$PAGE&offset=0", session)
            .body.objectList("posts")
        // A planet that is missing or not a number gives null; a fraction is truncated toward
        // zero.
        return rows.map { p ->
            OwnPost(
                id = p.requireString("id"),
                body = p.optionalString("body") ?: "",
                planet = (p["planet"] as? Double)?.toInt(),
            )
        }
    }

    override fun jurySeats(session: String): List<JurySeat> {
        val tasks = verified { http.getJsonWithSession("/jury/active", session) }.body.objectList("tasks")
        return tasks.map { t ->
            JurySeat(
                taskId = t.requireString("task_id"),
                sourceType = t.optionalString("source_type") ?: "",
                bucket = t.optionalString("bucket") ?: "",
            )
        }
    }

    override fun withheldPosts(session: String): List<OwnPost> {
        val rows = verified { http.getJsonWithSession("/posts/mine/withheld", session) }.body.objectList("posts")
        return rows.map { p ->
            OwnPost(
                id = p.requireString("id"),
                body = p.optionalString("body") ?: "",
                planet = (p["planet"] as? Double)?.toInt(),
            )
        }
    }

    override fun publishUnboosted(postId: String, session: String) {
        // A 503 from this call is reported as [NotYet].
        try {
            verified {
                http.postJsonWithSession(
                    path = "/posts/" + encode(postId) + "/publish-unboosted",
                    body = emptyMap<String, Any?>(),
                    session = session,
                )
            }
        } catch (refused: ApiException.Rejected) {
            // A 403 has already been turned into NeedsPass by verified, so only other statuses
            // reach this check; anything but 503 is rethrown unchanged.
            if (refused.status == SERVICE_UNAVAILABLE) throw NotYet()
            throw refused
        }
    }

    /** Run [call]; a 403 whose code is not `INSUFFICIENT_BONN` becomes [NeedsPass]. */
    private fun <T> verified(call: () -> T): T =
        try {
            call()
        } catch (refused: ApiException.Rejected) {
            // An INSUFFICIENT_BONN 403 stays a Rejected. Every other 403, with or without an error
            // code, becomes NeedsPass, which keeps the original as its cause.
            if (refused.status == FORBIDDEN && refused.errorCode != "INSUFFICIENT_BONN") {
                throw NeedsPass(refused)
            }
            throw refused
        }

    /**
     * Percent-encode one PATH segment.
     *
     * A segment spliced raw would let a slash or a `?` move the request to
     * another resource, so every dynamic segment is encoded here.
     * `URLEncoder` is form encoding, whose space is `+`: a PATH has no such
     * rule, so it is folded to `%20`.
     */
    private fun encode(segment: String): String =
        URLEncoder.encode(segment, StandardCharsets.UTF_8.name()).replace("+", "%20")

    private companion object {
        /** Page size asked for by [posts]. */
        const val PAGE = 20

        /**
         * 403 is read together with the error code: `INSUFFICIENT_BONN` is
         * passed on as is, any other 403 becomes [NeedsPass].
         */
        const val FORBIDDEN = 403

        /** [publishUnboosted] reads this status as [NotYet]. */
        const val SERVICE_UNAVAILABLE = 503
    }
}
