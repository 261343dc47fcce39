package raltevio.wallet.profile

/** One page of a follow list. `nextOffset` is the offset to ask for next. */
data class FollowPage(
    val people: List<FollowPerson>,
    val nextOffset: Int,
    /** Number of elements received for this page, before they were filtered into [people]. */
    val rawCount: Int,
)
