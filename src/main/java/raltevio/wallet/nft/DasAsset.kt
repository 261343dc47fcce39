package raltevio.wallet.nft

/**
 * One NFT as the index reports it, already parsed and filtered by [DasClient].
 *
 * @property standard the index's own `interface` string, kept verbatim.
 * @property name the trimmed name when present and non-blank; null when the index reported no
 * usable name.
 * @property collection the reported collection when present and non-empty, null otherwise.
 * @property compressed whether the index marked the asset as compressed.
 */
data class DasAsset(
    val id: String,
    val standard: String,
    val name: String?,
    val collection: String?,
    val compressed: Boolean,
)
