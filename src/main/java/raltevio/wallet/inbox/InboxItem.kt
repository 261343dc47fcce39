package raltevio.wallet.inbox

/**
 * One notification row; pinnedUntil and createdAt are kept as the server's strings.
 */
data class InboxItem(
    val id: String,
    val kind: String,
    /** Empty when the server sends none. */
    val product: String,
    val href: String,
    val excerpt: String?,
    val actorLabel: String?,
    val read: Boolean,
    val pinnedUntil: String?,
    val createdAt: String?,
)
