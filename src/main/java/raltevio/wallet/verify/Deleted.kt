package raltevio.wallet.verify

/** What [DonationApi.deleteAll] reports: whether it was erased, and within how many days. */
data class Deleted(val erased: Boolean, val erasureDays: Int)
