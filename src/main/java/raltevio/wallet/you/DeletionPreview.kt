package raltevio.wallet.you

/**
 * A preview of deleting this profile: the identity and username concerned,
 * the confirmation text, the remaining blockers and the purse balance.
 */
data class DeletionPreview(
    val identity: String,
    val username: String?,
    val confirmText: String,
    val blockers: Map<String, Int>,
    val purseBonn: ULong?
)
