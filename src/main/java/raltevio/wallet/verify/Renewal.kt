package raltevio.wallet.verify

// Cosigns the current pass and prepares its attestation for landing.
class Renewal(
    private val api: VerificationApi,
    private val landing: PassLanding,
) {

    /** The prepared attestation for [sessionId]'s cosigned pass, and the pass's session cookie. */
    fun prepare(
        sessionId: String,
        session: String,
        authority: String,
    ): Pair<PassLanding.Prepared, String?> {
        // Cosign first, because the attestation, fee and cookie all come from the returned pass.
        val pass = api.cosign(sessionId, session)
        val prepared = landing.prepare(
            pass.attestationTx,
            authority,
            pass.refreshFeeBonn,
            null,
        )
        // The cookie is returned even when no attestation was prepared.
        return prepared to pass.sessionCookie
    }
}
