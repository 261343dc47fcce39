package raltevio.wallet.verify

import raltevio.wallet.net.ApiException
import raltevio.wallet.net.JsonException

/** The wallet's side of verification and recovery. */
interface VerificationApi {
    /** Opens a verification session. */
    fun openSession(
        purpose: Purpose,
        clientKey: String,
        identityAddress: String?,
        session: String? = null,
        username: String? = null,
        signupId: String? = null,
    ): OpenedSession

    /** Claims a handoff for this client. */
    @Throws(JsonException::class)
    fun claimHandoff(handoff: CheckHandoff, clientKey: String): ClaimedHandoff

    /** Asks what the handoff is for. */
    @Throws(JsonException::class)
    fun handoffPurpose(handoff: CheckHandoff): HandoffPurpose

    /** Tells the server the handed-over check has finished. */
    fun handoffFinished(handoff: CheckHandoff)

    /**
     * The nonce must be the one from openSession. Settling retries this call while it answers 503.
     */
    fun complete(
        sessionId: String,
        nonce: String,
        session: String? = null,
    ): Completion

    fun cosign(sessionId: String, session: String): CosignedPass

    /**
     * signatureFormat may be null, as with the proof overload that returns only the signature.
     */
    @Throws(ApiException.Rejected::class, JsonException::class, CheckRefused::class)
    fun enrolComplete(
        enrolmentToken: String,
        walletAddress: String,
        signature: String,
        signatureFormat: String? = null,
    ): EnrolledPass

    /**
     * Refusal and rejection are declared separately, so a refused check can be told apart from a
     * failed request.
     */
    @Throws(ApiException.Rejected::class, CheckRefused::class)
    fun recover(
        enrolmentToken: String,
        newAuthority: String,
        signature: String,
        identityAddress: String,
        envelope: RecoveryEnvelope,
    ): OpenedRecovery

    fun finalizeRecovery(identityAddress: String): String

    @Throws(JsonException::class)
    fun passwordEnrolStart(request: ByteArray, walletAddress: String): ByteArray

    @Throws(ApiException.Rejected::class, CheckRefused::class)
    fun passwordEnrolFinish(upload: ByteArray, walletAddress: String, signature: String, enrolmentToken: String)

    /**
     * The lines are joined with a bare \n. Changing the wording, order or line ending breaks every
     * proof the verifier checks.
     */
    companion object {
        /**
         * The text the wallet signs to prove [walletAddress] is meant for the enrolment [token].
         * It must match what the verifier rebuilds byte for byte.
         */
        fun enrolmentProofMessage(token: String, walletAddress: String): String =
            "Raltevio identity enrolment\nToken: $token\nAddress: $walletAddress"
    }
}
