package raltevio.wallet.you

/**
 * A jury task the user currently sits on.
 */
data class JurySeat(
    val taskId: String,
    /** The kind of content under review. */
    val sourceType: String,
    /** The bucket the task was placed in. */
    val bucket: String,
)
