package raltevio.wallet.inbox

/**
 * One page of the inbox, with the offset the next page starts from.
 */
data class InboxPage(
    val items: List<InboxItem>,
    val nextOffset: Int,
)
