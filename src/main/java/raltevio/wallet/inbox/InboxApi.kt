package raltevio.wallet.inbox

/**
 * The inbox's read surface: a page of notifications, the unread count, and
 * marking everything read.
 */
interface InboxApi {
    /**
     * limit must be 1 to 100. InboxPage carries the offset to ask for next.
     */
    fun page(limit: Int, offset: Int, session: String): InboxPage

    fun unread(session: String): Int

    fun markAllRead(session: String)
}
