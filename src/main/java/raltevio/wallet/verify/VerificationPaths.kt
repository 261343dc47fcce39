/*
 * Builds the server paths for verification sessions, cosigning, recovery, enrolment, password
 * enrolment and handoffs; fixed routes are constants, and per-session or per-handoff routes are
 * derived from an id.
 */
package raltevio.wallet.verify

object VerificationPaths {
    const val SESSIONS = "/verification/biometric/sessions"
    /**
     * For session id abc, this yields /verification/biometric/sessions/abc/complete.
     */
    fun complete(sessionId: String) = "$SESSIONS/$sessionId/complete"

    const val COSIGN = "/verification/cosign"
    const val RECOVER = "/verification/recover"
    const val RECOVER_FINALIZE = "/verification/recover/finalize"

    const val ENROL_COMPLETE = "/verification/enrol/complete"

    const val PASSWORD_ENROL_START = "/auth/password/enrol/start"
    const val PASSWORD_ENROL_FINISH = "/auth/password/enrol/finish"

    const val HANDOFFS = "/verification/biometric/handoffs"
    /**
     * Each handoff route places handoff.handoffId between HANDOFFS and the action segment.
     */
    fun claim(handoff: CheckHandoff) = "$HANDOFFS/${handoff.handoffId}/claim"
    fun purpose(handoff: CheckHandoff) = "$HANDOFFS/${handoff.handoffId}/purpose"
    fun finished(handoff: CheckHandoff) = "$HANDOFFS/${handoff.handoffId}/finished"
}
