// Stand-in servers (stubs/server): the face check's HTTP side, its handoffs, and
// donations (§3.5). The face check is a service that is not rebuilt: a session is opened for a
// purpose and a fresh client key, VerifyStream runs its stream, and a passed stream completes into
// what the purpose gives: an enrolment token, a recovery or cancel token bound to the identity
// asked for, or a renewal. It recognises no one: the person is whoever the purpose names (the
// identity asked for, or the one a username names). On success it builds and signs the
// transactions of stubs/FORMATS.md ("Server-built transactions"), the relayer paying; a renewal's
// pass costs the wallet Product.RENEWAL_FEE in BONN.
package stubs.server

import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Passed recovery and cancel checks, each spent once by the call that follows it. */
class Scans {
    private class Scan(val purpose: String, val identity: String, val expires: Long)

    private val scans = HashMap<String, Scan>()

    @Synchronized
    fun issue(purpose: String, identity: String): String =
        B64Url.encode(Crypto.randomBytes(32)).also { scans[it] = Scan(purpose, identity, System.currentTimeMillis() + LIFE_MILLIS) }

    /** The identity of [token], a live check of [purpose], without spending it. */
    @Synchronized
    fun live(token: String, purpose: String): String? =
        scans[token]?.takeIf { it.purpose == purpose && it.expires > System.currentTimeMillis() }?.identity

    /** Spends [token], which must be a live check of [purpose] for [identity]. */
    @Synchronized
    fun take(token: String, purpose: String, identity: String) {
        val scan = scans[token]?.takeIf { it.purpose == purpose && it.expires > System.currentTimeMillis() }
            ?: refuse(400, "SCAN_EXPIRED", "the scan token is unknown, used or expired")
        if (scan.identity != identity) refuse(403, "NOT_YOURS", "the check matched another identity")
        scans.remove(token)
    }

    private companion object {
        const val LIFE_MILLIS = 15 * 60_000L
    }
}

class Verification(
    private val ledger: Ledger,
    private val platform: Platform,
    private val relayer: Relayer,
    private val verifier: Signer,
    private val scans: Scans,
) {
    /** One check: what it is for, whose key signs its frames, and what its stream decided. */
    class Session(
        val id: String,
        val purpose: String,
        val clientKey: ByteArray,
        val nonce: ByteArray,
        val streamToken: String,
        /** The identity the check is for (renewal, recovery, cancel), when it names one. */
        val identity: String?,
        /** The wallet the check is for: the signed-in one, or the one that enrolled with it. */
        @Volatile var wallet: String?,
        val handoff: Handoff?,
    ) {
        val opened = System.currentTimeMillis()
        @Volatile var streaming = false
        /** The stream's verdict, and its reason; null until it decides. */
        @Volatile var passed: Boolean? = null
        @Volatile var reason: String? = null
        var completed = false
        var cosigned = false
        var donation: String? = null
    }

    class Handoff(val purpose: String, val code: String, val targetUsername: String?, val targetIdentity: String?) {
        var session: Session? = null
        var finished = false
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val handoffs = HashMap<String, Handoff>()
    /** The session each enrolment token came from, so the enrolling wallet owns the session. */
    private val tokenSessions = HashMap<String, Session>()
    /** Donations kept, by wallet: how many. */
    private val donations = HashMap<String, Int>()
    /** How each enrolled key signed its proof: `ledger` (off-chain envelope) or `app_key`. */
    val keyKinds = HashMap<String, String>()

    val routes: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "POST /verification/biometric/sessions" to ::open,
        "POST /verification/biometric/sessions/{}/complete" to ::complete,
        "POST /verification/biometric/sessions/{}/donation" to ::donate,
        "GET /verification/donation" to ::donationStatus,
        "DELETE /verification/donation" to ::donationsErased,
        "POST /verification/enrol/complete" to ::enrolComplete,
        "POST /verification/cosign" to ::cosign,
        "POST /verification/recover" to ::recover,
        "POST /verification/recover/finalize" to ::finalizeRecovery,
        "POST /verification/biometric/handoffs/{}/purpose" to ::handoffPurpose,
        "POST /verification/biometric/handoffs/{}/claim" to ::claim,
        "POST /verification/biometric/handoffs/{}/finished" to ::handoffFinished,
    )

    private fun now() = System.currentTimeMillis()

    /** The session a stream at [id] with [token] is for, once. */
    fun streamable(id: String, token: String): Session? = sessions[id]?.takeIf {
        it.streamToken == token && it.passed == null && it.opened + SESSION_MILLIS > now()
    }

    // Sessions

    private fun open(call: Call): Map<String, Any?> {
        val purpose = call.body.text("purpose").takeIf { it in PURPOSES } ?: refuse(400, "BAD_REQUEST", "unknown purpose")
        var wallet: String? = null
        val identity = when (purpose) {
            VERIFY -> {
                wallet = platform.wallet(call)
                platform.identityOf(wallet)?.address ?: refuse(403, "NO_IDENTITY", "this wallet has no identity to renew")
            }
            RECOVER, CANCEL_ROTATION -> person(call.body["identity_address"] as? String, call.body["username"] as? String)
            else -> null
        }
        return opened(start(purpose, clientKey(call.body), identity, wallet, null))
    }

    private fun clientKey(body: Map<String, Any?>) =
        B64Url.decode(body.text("client_key"), "client_key").takeIf { it.size == 32 } ?: refuse(400, "BAD_REQUEST", "'client_key' is not 32 bytes")

    /** The identity a recovery or cancel names, by address or by username. */
    private fun person(identity: String?, username: String?): String {
        val found = when {
            identity != null -> identity.takeIf { Product.Card.read(ledger.account(it)) != null }
            username != null -> platform.identities.values.firstOrNull { it.username.equals(username.trim(), ignoreCase = true) }?.address
            else -> refuse(400, "BAD_REQUEST", "name the identity or its username")
        }
        return found ?: refuse(404, "NO_ACCOUNT_FOR_PERSON", "no account is known for this person")
    }

    private fun start(purpose: String, key: ByteArray, identity: String?, wallet: String?, handoff: Handoff?): Session {
        val session = Session(UUID.randomUUID().toString(), purpose, key, Crypto.randomBytes(32), B64Url.encode(Crypto.randomBytes(24)), identity, wallet, handoff)
        sessions[session.id] = session
        return session
    }

    private fun opened(s: Session) = mapOf(
        "session_id" to s.id,
        "nonce" to B64Url.encode(s.nonce),
        "stream_url" to "wss://${StandIns.API_HOST}:${VerifyStream.port}/v1/verification/biometric/sessions/${s.id}/stream?token=${s.streamToken}",
        "expires_at" to Instant.ofEpochMilli(s.opened + SESSION_MILLIS).toString(),
    )

    private fun complete(call: Call): Map<String, Any?> {
        val s = sessions[call.params[0]]?.takeIf { it.handoff == null } ?: refuse(404, "NOT_FOUND", "no such session")
        if (call.body.text("nonce") != B64Url.encode(s.nonce)) refuse(400, "BAD_REQUEST", "not this session's nonce")
        if (s.purpose == VERIFY && platform.wallet(call) != s.wallet) refuse(403, "NOT_YOURS", "another wallet's check")
        when (s.passed) {
            null -> refuse(503, "NOT_SETTLED", "the check has not decided yet")
            false -> refuse(422, "SCAN_FAILED", "the check did not pass", s.reason)
            true -> if (s.completed) refuse(409, "ALREADY_COMPLETED", "this check is spent")
        }
        s.completed = true
        return when (s.purpose) {
            ENROLL -> mapOf(
                "enrolment_token" to platform.issueEnrolment(null).also { tokenSessions[it] = s },
                "known" to false,
                "donation_prompt" to true,
            )
            VERIFY -> mapOf("ready" to true, "donation_prompt" to true)
            else -> mapOf(
                "enrolment_token" to scans.issue(s.purpose, s.identity!!),
                "known" to true,
                "identity_address" to s.identity,
                "wallet_address" to Product.Card.read(ledger.account(s.identity))?.authority,
            )
        }
    }

    // Passes and recovery

    private fun enrolComplete(call: Call): Map<String, Any?> {
        val token = call.body.text("enrolment_token")
        val wallet = call.body.address("wallet_address")
        val enrolment = platform.enrolments[token]?.takeIf { it.expires > now() }
            ?: refuse(401, "ENROLMENT_TOKEN_INVALID", "the enrolment token is unknown, used or expired")
        platform.checkSignature(wallet, Platform.enrolmentProof(token, wallet), call.body)
        val identity = enrolment.identity ?: Product.identityAddress(wallet)
        val card = Product.Card.read(ledger.account(identity))
        if (card != null && wallet !in card.authorities()) refuse(409, "DUPLICATE_HUMAN_ATTEMPT", "this person's account is held by another key")
        platform.enrolments.remove(token)
        val record = platform.identities.getOrPut(identity) { Platform.Identity(identity) }
        enrolment.pendingPassword?.takeIf { it.first == wallet }?.let { record.password = it.second }
        if (card == null) platform.enrolled[wallet] = identity
        keyKinds[wallet] = if (call.body["signature_format"] == "offchain") "ledger" else "app_key"
        tokenSessions.remove(token)?.wallet = wallet
        platform.startSession(call, wallet)
        val pass = VaultIx.issuePass(relayer.feePayer.address, verifier.address, wallet, identity, creates = card == null)
        return mapOf("attestation_tx" to relayer.build(listOf(pass), verifier), "wallet_address" to wallet, "identity_address" to identity)
    }

    private fun cosign(call: Call): Map<String, Any?> {
        val wallet = platform.wallet(call)
        val s = sessions[call.body.text("session_id")]?.takeIf { it.purpose == VERIFY && it.wallet == wallet }
            ?: refuse(404, "NOT_FOUND", "no renewal check of this wallet")
        if (s.passed != true || !s.completed || s.cosigned) refuse(409, "SCAN_FAILED", "the check did not pass, or its pass was given")
        val identity = platform.identityOf(wallet)?.address ?: refuse(403, "NO_IDENTITY", "this wallet has no identity")
        s.cosigned = true
        // A renewal is paid for: the fee in BONN from the wallet's own account, then the pass.
        val fee = VaultIx.renewalFee(wallet, Product.RENEWAL_FEE)
        val pass = VaultIx.issuePass(relayer.feePayer.address, verifier.address, wallet, identity, creates = false)
        return mapOf("attestation_tx" to relayer.build(listOf(fee, pass), verifier), "wallet_address" to wallet, "refresh_fee_bonn" to Product.RENEWAL_FEE)
    }

    private fun recover(call: Call): Map<String, Any?> {
        val b = call.body
        val newAuthority = b.address("new_authority")
        val identity = b.address("identity_address")
        val token = b.text("enrolment_token")
        platform.checkSignature(newAuthority, Platform.enrolmentProof(token, newAuthority), b - "signature_format")
        val card = Product.Card.read(ledger.account(identity)) ?: refuse(404, "NOT_FOUND", "no identity at $identity")
        if (card.pending != null) refuse(409, "ROTATION_PENDING", "a rotation is already pending")
        @Suppress("UNCHECKED_CAST")
        val kdf = b["kdf"] as? Map<String, Any?> ?: refuse(400, "BAD_REQUEST", "'kdf' is not an object")
        kdf.text("alg"); kdf.text("salt"); kdf.text("info"); kdf.whole("version")
        scans.take(token, RECOVER, identity)
        val credential = "password:$identity"
        val record = platform.identities.getOrPut(identity) { Platform.Identity(identity) }
        platform.enrolments.remove(token)?.pendingPassword?.takeIf { it.first == newAuthority }?.let { record.password = it.second }
        record.vault = Platform.Vault(
            b.text("blob"), b.whole("envelope_version"),
            mapOf(credential to mapOf("credential_id" to credential, "wrap" to b.text("wrap"), "kdf" to kdf, "factor" to "password")),
        )
        val rotation = VaultIx.startRotation(relayer.feePayer.address, verifier.address, newAuthority, identity)
        return mapOf("rotation_tx" to relayer.build(listOf(rotation), verifier), "wallet_address" to card.authority, "identity_address" to identity)
    }

    private fun finalizeRecovery(call: Call): Map<String, Any?> {
        val identity = call.body.address("identity_address")
        val card = Product.Card.read(ledger.account(identity)) ?: refuse(404, "NOT_FOUND", "no identity at $identity")
        val pending = card.pending ?: refuse(409, "NO_PENDING_ROTATION", "no rotation is pending")
        if (pending.effectiveAt > Product.now()) {
            throw Refusal(409, "ROTATION_NOT_MATURED", "the rotation is not due yet", metadata = mapOf("effective_at" to pending.effectiveAt))
        }
        val signature = relayer.send(listOf(VaultIx.finalizeRotation(relayer.feePayer.address, identity, card.authority, pending.target)))
        return mapOf("signature" to signature)
    }

    // Set-up: what another phone's recovery and the time it waits out leave on the chain

    /** Starts a rotation of [identity]'s card to a new key, as a passed recovery on another phone does; returns that key. */
    fun rotate(identity: String): String {
        val key = Signer()
        val start = VaultIx.startRotation(relayer.feePayer.address, verifier.address, key.address, identity)
        ledger.submit(java.util.Base64.getDecoder().decode(relayer.build(listOf(start), verifier, key)))
        return key.address
    }

    /** The pending rotation of [identity] falls due now, as when its wait has passed. */
    fun mature(identity: String) {
        val account = ledger.account(identity)
        val card = Product.Card.read(account) ?: refuse(404, "NOT_FOUND", "no identity at $identity")
        val pending = card.pending ?: refuse(409, "NO_PENDING_ROTATION", "no rotation is pending")
        card.pending = Product.Card.Pending(pending.target, Product.now(), pending.tier)
        ledger.put(identity, Account(account!!.lamports, account.owner, card.bytes()))
    }

    // Handoffs: a check opened on a computer and taken over by the app

    /** A handoff for [purpose] (set-up: what a platform page makes); returns its link. */
    fun handoff(purpose: String, targetUsername: String?, targetIdentity: String?): String {
        require(purpose in PURPOSES) { "unknown purpose $purpose" }
        require((purpose == RECOVER || purpose == CANCEL_ROTATION) == (targetUsername != null || targetIdentity != null)) {
            "recovery and cancel name their account, other checks none"
        }
        val id = B64Url.encode(Crypto.randomBytes(16))
        val code = B64Url.encode(Crypto.randomBytes(32))
        handoffs[id] = Handoff(purpose, code, targetUsername, targetIdentity)
        return "raltevio://verify?h=$id&c=$code"
    }

    private fun handoff(call: Call): Handoff =
        handoffs[call.params[0]]?.takeIf { it.code == call.body.text("code") } ?: refuse(404, "NOT_FOUND", "no such handoff")

    private fun purposeOf(h: Handoff) = buildMap {
        put("purpose", h.purpose)
        h.targetUsername?.let { put("target_username", it) }
        h.targetIdentity?.let { put("target_identity", it) }
    }

    private fun handoffPurpose(call: Call) = purposeOf(handoff(call))

    private fun claim(call: Call): Map<String, Any?> {
        val h = handoff(call)
        if (h.session != null) refuse(409, "HANDOFF_CLAIMED", "this handoff was claimed")
        val identity = if (h.purpose == RECOVER || h.purpose == CANCEL_ROTATION) person(h.targetIdentity, h.targetUsername) else null
        val session = start(h.purpose, clientKey(call.body), identity, null, h)
        h.session = session
        return opened(session) + purposeOf(h)
    }

    private fun handoffFinished(call: Call): Map<String, Any?> {
        handoff(call).finished = true
        return emptyMap()
    }

    // Donations: a passed check's capture given to improve the check, on a consent wording

    private fun donationStatus(call: Call): Map<String, Any?> = mapOf(
        "available" to true,
        "donations" to (donations[platform.wallet(call)] ?: 0),
        "consent_version" to CONSENT_VERSION,
        "max_sessions" to MAX_DONATIONS,
        "interval_days" to 30,
        "retention_months" to 24,
        "erasure_days" to ERASURE_DAYS,
    )

    private fun donate(call: Call): Map<String, Any?> {
        val wallet = platform.wallet(call)
        val s = sessions[call.params[0]] ?: refuse(410, "TOO_LATE", "that check is gone")
        if (s.wallet != wallet) refuse(403, "NOT_YOURS", "another wallet's check")
        if (s.passed != true || s.donation != null || s.opened + DONATION_MILLIS < now()) refuse(410, "TOO_LATE", "that check can no longer be given")
        val b = call.body
        when (b.text("decision")) {
            "not_now" -> s.donation = "not_now"
            "donate" -> {
                if (b["consent_version"] != CONSENT_VERSION) refuse(409, "CONSENT_OUTDATED", "the consent wording has changed")
                b["monk_skin_tone"]?.let { if (b.whole("monk_skin_tone") !in 1L..10L) refuse(400, "BAD_REQUEST", "'monk_skin_tone' is 1 to 10") }
                b["age_band"]?.let { if (it !in AGE_BANDS) refuse(400, "BAD_REQUEST", "unknown 'age_band'") }
                if ((donations[wallet] ?: 0) >= MAX_DONATIONS) refuse(409, "TOO_LATE", "this wallet has given the most checks")
                s.donation = "donate"
                donations.merge(wallet, 1, Int::plus)
                return mapOf("details_saved" to (b["monk_skin_tone"] != null || b["age_band"] != null))
            }
            else -> refuse(400, "BAD_REQUEST", "'decision' is donate or not_now")
        }
        return emptyMap()
    }

    private fun donationsErased(call: Call): Map<String, Any?> {
        donations.remove(platform.wallet(call))
        return mapOf("erased" to true, "erasure_days" to ERASURE_DAYS)
    }

    companion object {
        const val ENROLL = "enroll"
        const val VERIFY = "verify"
        const val RECOVER = "recover"
        const val CANCEL_ROTATION = "cancel_rotation"
        val PURPOSES = setOf(ENROLL, VERIFY, RECOVER, CANCEL_ROTATION)
        const val SESSION_MILLIS = 10 * 60_000L
        const val DONATION_MILLIS = 60 * 60_000L
        const val CONSENT_VERSION = "2025-01"
        const val MAX_DONATIONS = 5
        const val ERASURE_DAYS = 30
        val AGE_BANDS = setOf("18-24", "25-34", "35-44", "45-54", "55-64", "65+")
    }
}
