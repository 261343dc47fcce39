package raltevio.wallet.verify

/**
 * Donation, against the service that keeps it.
 *
 * Refusals are reported as [DonationRefused], which carries the reason.
 */
interface DonationApi {

    /** The donation status for this session. */
    fun status(session: String): DonationStatus?

    /** Donate this scan, on this consent wording, with these details. */
    fun donate(
        sessionId: String,
        consentVersion: String,
        attributes: DonationAttributes?,
        session: String,
    ): Donated

    /** Do not donate on this wording. */
    fun notNow(sessionId: String, session: String)

    /** Delete everything kept for this session. */
    fun deleteAll(session: String): Deleted
}
