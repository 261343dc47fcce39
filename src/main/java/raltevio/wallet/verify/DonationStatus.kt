/*
 * DonationSettings reads only available, donations and erasureDays from this status.
 */
package raltevio.wallet.verify

data class DonationStatus(
    val available: Boolean,
    val donations: Int,
    val consentVersion: String,
    val maxSessions: Int,
    val intervalDays: Int,
    val retentionMonths: Int,
    val erasureDays: Int,
)
