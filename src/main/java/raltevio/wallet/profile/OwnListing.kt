package raltevio.wallet.profile

/** One entry of the caller's own listings. */
data class OwnListing(
    val address: String,
    val title: String?,
    val status: String,
    val salesCount: Int,
    val planetId: Int,
    val seller: String? = null,
)
