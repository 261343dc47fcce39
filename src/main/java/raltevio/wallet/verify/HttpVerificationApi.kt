/*
 * Implements VerificationApi over JSON POSTs through Http. Each method builds an ordered body map,
 * sends it to a path from VerificationPaths, and reads the returned map into a typed result,
 * throwing JsonException when a field is missing or out of shape. Answers from openSession and
 * claimHandoff both pass through opened, which checks the session id, nonce and sign-up id before
 * handing them on. Calls the service can refuse run inside refusals, which maps four error codes
 * to CheckRefused and rethrows everything else. finalizeRecovery handles its own rejection,
 * turning ROTATION_NOT_MATURED into NotMaturedYet.
 */
package raltevio.wallet.verify

import kotlin.math.floor
import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.optionalString
import raltevio.wallet.net.requireString

/**
 * The Http instance is the only state the class holds, and every method goes through it.
 */
class HttpVerificationApi(private val http: Http = Http()) : VerificationApi {
    override fun openSession(
        purpose: Purpose,
        clientKey: String,
        identityAddress: String?,
        session: String?,
        username: String?,
        signupId: String?,
    ): OpenedSession {
        // linkedMapOf keeps insertion order, so the fields go out in the order written here, and
        // "client" is always the literal "app".
        val body = linkedMapOf<String, Any>(
            "purpose" to purpose.wire,
            "client_key" to clientKey,
            "client" to "app",
        )
        identityAddress?.let { body["identity_address"] = it }
        // The username is trimmed before sending, so " ana " goes out as "ana", while the identity
        // address is sent as given.
        username?.let { body["username"] = it.trim() }
        // The sign-up id is only sent along with an enrolment.
        if (signupId != null && purpose == Purpose.ENROLL) body["signup_id"] = signupId
        // Only the body of the reply is read here, and opened validates it before an OpenedSession
        // exists.
        return opened(http.postJsonWithSession(VerificationPaths.SESSIONS, body, session).body)
    }

    override fun claimHandoff(handoff: CheckHandoff, clientKey: String): ClaimedHandoff {
        val answer = http.postJson(
            VerificationPaths.claim(handoff),
            linkedMapOf("code" to handoff.code, "client_key" to clientKey),
        )
        // One answer is read twice, once as a session and once for its purpose, so a claim fails
        // as a whole if either set of checks fails.
        return ClaimedHandoff(session = opened(answer), purpose = handoffPurpose(answer))
    }

    /**
     * Asks the purpose path without opening a session, then reuses the private parser below.
     */
    override fun handoffPurpose(handoff: CheckHandoff): HandoffPurpose =
        handoffPurpose(http.postJson(VerificationPaths.purpose(handoff), mapOf("code" to handoff.code)))

    private fun handoffPurpose(answer: Map<String, Any?>): HandoffPurpose {
        val wire = answer.requireString("purpose")
        // The wire value is matched exactly, and an unknown value throws instead of falling back
        // to a default.
        val purpose = Purpose.entries.firstOrNull { it.wire == wire }
            ?: throw JsonException("not a purpose this app knows")
        val name = answer.optionalString("target_username")
        // The name is shown to the holder, so only a name the rules allow gets shown.
        if (name != null && !TARGET_USERNAME.matches(name)) {
            throw JsonException("the account name is not one this app can show")
        }
        val identity = answer.optionalString("target_identity")
        // The address seeds a recovery, so an address that is not one gets no check.
        if (identity != null && !TARGET_IDENTITY.matches(identity)) {
            throw JsonException("the account is not an address")
        }
        // Only RECOVER and CANCEL_ROTATION act on an existing account. Those two need at least one
        // of name or identity, and every other purpose must carry neither, so an ENROLL answer
        // with a target_username throws.
        val aimed = purpose == Purpose.RECOVER || purpose == Purpose.CANCEL_ROTATION
        if (aimed && name == null && identity == null) {
            throw JsonException("a recovery that names no account")
        }
        // Only a recovery names its account.
        if (!aimed && (name != null || identity != null)) {
            throw JsonException("an account named for a check that names none")
        }
        return HandoffPurpose(purpose, name, identity)
    }

    override fun handoffFinished(handoff: CheckHandoff) {
        // The answer is ignored, and only a failure raised by Http reaches the caller.
        http.postJson(VerificationPaths.finished(handoff), mapOf("code" to handoff.code))
    }

    private fun opened(answer: Map<String, Any?>): OpenedSession {
        // The id is checked before any other field is read.
        val id = answer.requireString("session_id")
        if (!SESSION_ID.matches(id)) throw JsonException("the session id is not a session id")
        val nonce = answer.requireString("nonce")
        // runCatching turns a decode failure into null, so malformed text and a wrong length end
        // in the same JsonException.
        val raw = runCatching { Base64Url.decode(nonce) }.getOrNull()
        // The nonce must decode to exactly 32 bytes.
        if (raw == null || raw.size != NONCE_BYTES) {
            throw JsonException("the nonce is not 32 bytes of base64url")
        }
        val stream = answer.requireString("stream_url")
        val expires = answer.requireString("expires_at")
        // The sign-up id is optional, but when present it must look like one.
        val signup = answer.optionalString("signup_id")
        if (signup != null && !SIGNUP_ID.matches(signup)) {
            throw JsonException("the sign-up id is not a sign-up id")
        }
        // The nonce is kept as the original string, and decoding it above only checks its shape.
        return OpenedSession(id, stream, expires, nonce, signupId = signup)
    }

    override fun complete(sessionId: String, nonce: String, session: String?): Completion {
        // require throws IllegalArgumentException before any request is made, since the id goes
        // into the request path.
        require(SESSION_ID.matches(sessionId)) { "not a session id" }
        val answer = refusals {
            http.postJsonWithSession(
                VerificationPaths.complete(sessionId),
                mapOf("nonce" to nonce),
                session,
            ).body
        }
        // Only an explicit false is rejected, so an answer with no "pass" field gets past this
        // check.
        if (answer["pass"] == false) {
            // A 200 that says the check did not pass is a server telling two stories.
            throw JsonException("a 200 that says the check did not pass")
        }
        val enrolmentToken = answer.optionalString("enrolment_token")
        val signupId = answer.optionalString("signup_id")
        // The prompt is on only when the field is literally true, so a missing or non-boolean
        // value reads as false.
        val donation = answer["donation_prompt"] == true
        // Three shapes, told apart by which of the fields came back: an enrolment,
        // a sign-up capture and a plain check.
        if (enrolmentToken != null) {
            // In the enrolment shape "known" is required, while both addresses may be absent.
            val known = answer["known"] as? Boolean
                ?: throw JsonException("the answer has no 'known'")
            val wallet = answer.optionalString("wallet_address")
            val identity = answer.optionalString("identity_address")
            return Completion.Enrolment(
                enrolmentToken = enrolmentToken,
                known = known,
                walletAddress = wallet,
                identityAddress = identity,
                donationPrompt = donation,
            )
        }
        // A capture that landed and another is needed: a count and nothing else.
        if (signupId != null) {
            if (!SIGNUP_ID.matches(signupId)) {
                throw JsonException("the sign-up id is not a sign-up id")
            }
            // For example, captures 1 of 3 goes on. Captures 3 of 3 throws because none remain,
            // and 2 of 21 throws because 21 is above MAX_CAPTURES.
            val proofs = answer["captures"].wholeNumber("captures")
            val needed = answer["captures_needed"].wholeNumber("captures_needed")
            if (proofs < 1 || proofs >= needed || needed > MAX_CAPTURES) {
                throw JsonException("the sign-up's count is not one that goes on")
            }
            // Both counts fit in an Int here, since needed is at most MAX_CAPTURES and proofs is
            // below needed.
            return Completion.SignupCapture(signupId, proofs.toInt(), needed.toInt())
        }
        // With neither a token nor a sign-up id the answer is a plain check, and "ready" must be a
        // boolean.
        val ready = answer["ready"] as? Boolean
            ?: throw JsonException("the answer has no 'ready'")
        return Completion.Processed(
            ready = ready,
            returnTo = answer.optionalString("return_to"),
            donationPrompt = donation,
        )
    }

    override fun enrolComplete(
        enrolmentToken: String,
        walletAddress: String,
        signature: String,
        signatureFormat: String?,
    ): EnrolledPass {
        val answer = linkedMapOf<String, Any>(
            "enrolment_token" to enrolmentToken,
            "wallet_address" to walletAddress,
            "signature" to signature,
        )
        signatureFormat?.let { answer["signature_format"] = it }
        // No session value is sent, and the session cookie from the reply is handed back in
        // EnrolledPass.
        val reply = refusals { http.postJsonWithSession(VerificationPaths.ENROL_COMPLETE, answer, null) }
        // A missing refresh_fee_bonn reads as 0, while a present one must pass wholeNumber, so 1.5
        // or -1 throws.
        return EnrolledPass(
            attestationTx = reply.body.requireString("attestation_tx"),
            walletAddress = reply.body.requireString("wallet_address"),
            identityAddress = reply.body.requireString("identity_address"),
            refreshFeeBonn = reply.body["refresh_fee_bonn"].let { if (it == null) 0L else it.wholeNumber("refresh_fee_bonn") },
            sessionCookie = reply.sessionCookie,
        )
    }

    override fun cosign(sessionId: String, session: String): CosignedPass {
        // The session value is required here and is sent with the request.
        val reply = refusals { http.postJsonWithSession(VerificationPaths.COSIGN, mapOf("session_id" to sessionId), session) }
        return CosignedPass(
            attestationTx = reply.body.requireString("attestation_tx"),
            walletAddress = reply.body.requireString("wallet_address"),
            refreshFeeBonn = reply.body["refresh_fee_bonn"].let { if (it == null) 0L else it.wholeNumber("refresh_fee_bonn") },
            sessionCookie = reply.sessionCookie,
        )
    }

    override fun passwordEnrolStart(request: ByteArray, walletAddress: String): ByteArray {
        val reply = http.postJson(
            VerificationPaths.PASSWORD_ENROL_START,
            mapOf("request" to Base64Url.encode(request), "wallet_address" to walletAddress),
        )
        // requireString also runs inside runCatching, so a missing 'response' surfaces as the same
        // JsonException, with the first exception kept as its cause.
        return runCatching { Base64Url.decode(reply.requireString("response")) }
            .getOrElse { throw JsonException("'response' is not base64url", it) }
    }

    override fun passwordEnrolFinish(upload: ByteArray, walletAddress: String, signature: String, enrolmentToken: String) {
        // Nothing is returned, so success means no exception, and refusals maps the known refusal
        // codes.
        refusals {
            http.postJsonWithSession(
                VerificationPaths.PASSWORD_ENROL_FINISH,
                linkedMapOf<String, Any>(
                    "upload" to Base64Url.encode(upload),
                    "wallet_address" to walletAddress,
                    "signature" to signature,
                    "enrolment_token" to enrolmentToken,
                ),
                session = null,
            )
        }
    }

    override fun recover(
        enrolmentToken: String,
        newAuthority: String,
        signature: String,
        identityAddress: String,
        envelope: RecoveryEnvelope,
    ): OpenedRecovery {
        // These are the server's field names.
        val body = linkedMapOf<String, Any>(
            "enrolment_token" to enrolmentToken,
            "new_authority" to newAuthority,
            "signature" to signature,
            "identity_address" to identityAddress,
            "blob" to envelope.blob,
            "wrap" to envelope.wrap,
            "kdf" to linkedMapOf(
                "alg" to envelope.kdfAlg,
                "salt" to envelope.kdfSalt,
                "info" to envelope.kdfInfo,
                "version" to envelope.kdfVersion,
            ),
            "envelope_version" to envelope.envelopeVersion,
        )
        // The kdf parameters go nested under "kdf", and the reply's wallet_address becomes heldBy.
        val reply = refusals { http.postJsonWithSession(VerificationPaths.RECOVER, body, session = null) }
        return OpenedRecovery(
            rotationTx = reply.body.requireString("rotation_tx"),
            heldBy = reply.body.requireString("wallet_address"),
            identityAddress = reply.body.requireString("identity_address"),
        )
    }

    override fun finalizeRecovery(identityAddress: String): String {
        // Only ApiException.Rejected is caught, and any other failure from Http passes through
        // untouched.
        val reply = try {
            http.postJson(VerificationPaths.RECOVER_FINALIZE, mapOf("identity_address" to identityAddress))
        } catch (rejected: ApiException.Rejected) {
            // Keyed on the code, not on the server's wording.
            if (rejected.errorCode == "ROTATION_NOT_MATURED") {
                // The time the rotation matures at, when the server gives one.
                val at = rejected.metadata?.get("effective_at") as? Double
                throw NotMaturedYet(at?.toLong())
            }
            // Any other rejection is rethrown unchanged.
            throw rejected
        }
        return reply.requireString("signature")
    }

    /** An integer that is an integer. A fractional count has no honest reading. */
    private fun Any?.wholeNumber(name: String): Long {
        // Only a Double is accepted, so null or any other type throws. For example, 3.0 gives 3,
        // while 2.5 and -1.0 both throw.
        val n = this as? Double ?: throw JsonException("'$name' is not a number")
        if (n != floor(n) || n < 0 || n > MAX_SAFE) {
            throw JsonException("'$name' is not a whole number")
        }
        return n.toLong()
    }

    /**
     * Turns the server's reasons into a [CheckRefused], and lets every other
     * refusal through as itself.
     */
    private fun <T> refusals(call: () -> T): T = try {
        call()
    } catch (e: ApiException.Rejected) {
        // For example, SCAN_UNUSABLE becomes UNUSABLE, while any other code gives null and the
        // original exception is rethrown.
        val refused = when (e.errorCode) {
            "SCAN_FAILED" -> CheckRefused.Kind.FAILED
            "SCAN_UNUSABLE" -> CheckRefused.Kind.UNUSABLE
            "DUPLICATE_HUMAN_ATTEMPT" -> CheckRefused.Kind.DUPLICATE
            "IDENTITY_RECOVERY_REQUIRED" -> CheckRefused.Kind.RECOVERY_REQUIRED
            else -> null
        }
        // The server's reason and the original exception travel with the CheckRefused.
        if (refused != null) throw CheckRefused(refused, e.reason, e) else throw e
    }

    private companion object {
        // An id that does not match is not an id, and an id that is not an id is
        // not interpolated into a URL.
        val SESSION_ID = Regex("^[A-Za-z0-9-]{1,64}$")
        /**
         * Takes 3 to 30 characters of letters, underscore and hyphen, with no digits.
         */
        val TARGET_USERNAME = Regex("^[A-Za-z_-]{3,30}$")
        /**
         * Takes 32 to 44 characters from a set that leaves out 0, I, O and l.
         */
        val TARGET_IDENTITY = Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$")
        /**
         * Unlike SESSION_ID, this pattern also allows the underscore.
         */
        val SIGNUP_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
        // 2^53 — the largest whole number a JSON number survives.
        const val MAX_SAFE = 9_007_199_254_740_992.0
        // The most captures a sign-up may ask for; the count itself is read from the server.
        const val MAX_CAPTURES = 20L
        /**
         * This is compared with the decoded length in opened, not with the length of the string.
         */
        const val NONCE_BYTES = 32
    }
}
