package raltevio.wallet.verify

import raltevio.wallet.net.ApiException
import raltevio.wallet.net.Http
import raltevio.wallet.net.JsonException
import raltevio.wallet.net.requireInt
import raltevio.wallet.net.requireString

/**
 * [DonationApi] over the platform backend, signed in with the session cookie.
 *
 * - status: GET [DonationPaths.STATUS], answered with `available`, `donations`,
 *   `consent_version`, `max_sessions`, `interval_days`, `retention_months` and `erasure_days`;
 *   a 404 means the service offers no donation here.
 * - donate and not now: POST [DonationPaths.check] with `decision` `donate` (with
 *   `consent_version` and the attributes that were given) or `not_now`; a donation is answered
 *   with `details_saved`.
 * - delete: DELETE [DonationPaths.STATUS], answered with `erased` and `erasure_days`.
 *
 * Refusals carry an `error_code`: `CONSENT_OUTDATED`, `NOT_YOURS` and `TOO_LATE`; a service that
 * can't be reached or fails is [DonationRefused.Kind.UNAVAILABLE].
 */
class HttpDonationApi(private val http: Http = Http()) : DonationApi {

    override fun status(session: String): DonationStatus? {
        val body = try {
            http.getJsonWithSession(DonationPaths.STATUS, session).body
        } catch (e: ApiException.Rejected) {
            if (e.status == NOT_FOUND) return null
            throw e
        }
        return DonationStatus(
            available = body.requireBoolean("available"),
            donations = body.requireInt("donations"),
            consentVersion = body.requireString("consent_version"),
            maxSessions = body.requireInt("max_sessions"),
            intervalDays = body.requireInt("interval_days"),
            retentionMonths = body.requireInt("retention_months"),
            erasureDays = body.requireInt("erasure_days"),
        )
    }

    override fun donate(
        sessionId: String,
        consentVersion: String,
        attributes: DonationAttributes?,
        session: String,
    ): Donated {
        val body = linkedMapOf<String, Any?>("decision" to "donate", "consent_version" to consentVersion)
        // Only what was volunteered is sent.
        attributes?.monkSkinTone?.let { body["monk_skin_tone"] = it }
        attributes?.ageBand?.let { body["age_band"] = it }
        val answer = refusals { http.postJsonWithSession(DonationPaths.check(sessionId), body, session).body }
        return Donated(detailsSaved = answer.requireBoolean("details_saved"))
    }

    override fun notNow(sessionId: String, session: String) {
        refusals { http.postJsonWithSession(DonationPaths.check(sessionId), mapOf("decision" to "not_now"), session) }
    }

    override fun deleteAll(session: String): Deleted {
        val body = refusals { http.deleteWithSession(DonationPaths.STATUS, session).body }
        return Deleted(erased = body.requireBoolean("erased"), erasureDays = body.requireInt("erasure_days"))
    }

    private fun <T> refusals(call: () -> T): T = try {
        call()
    } catch (e: ApiException.Unreachable) {
        throw DonationRefused(DonationRefused.Kind.UNAVAILABLE, e)
    } catch (e: ApiException.Rejected) {
        val kind = when {
            e.errorCode == "CONSENT_OUTDATED" -> DonationRefused.Kind.OUTDATED
            e.errorCode == "NOT_YOURS" -> DonationRefused.Kind.NOT_YOURS
            e.errorCode == "TOO_LATE" -> DonationRefused.Kind.TOO_LATE
            e.status >= SERVER_ERROR -> DonationRefused.Kind.UNAVAILABLE
            else -> null
        }
        if (kind != null) throw DonationRefused(kind, e) else throw e
    }

    private fun Map<String, Any?>.requireBoolean(key: String): Boolean =
        this[key] as? Boolean ?: throw JsonException("'$key' is not true or false")

    private companion object {
        const val NOT_FOUND = 404
        const val SERVER_ERROR = 500
    }
}
