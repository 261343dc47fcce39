package raltevio.wallet.nft

/**
 * One NFT ready for display.
 *
 * @property verified whether the NFT counts as verified.
 */
data class Nft(
    val id: String,
    val name: String?,
    val collection: String?,
    val verified: Boolean,
)
