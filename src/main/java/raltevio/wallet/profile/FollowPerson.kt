package raltevio.wallet.profile

/** One row in a follow list. */
data class FollowPerson(val username: String, val bio: String)
