package raltevio.wallet.verify

/** What [DonationApi.donate] reports: whether the details were saved. */
data class Donated(val detailsSaved: Boolean)
