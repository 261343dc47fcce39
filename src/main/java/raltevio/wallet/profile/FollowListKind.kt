package raltevio.wallet.profile

/** The two follow directions, each with the path of its list endpoint. */
enum class FollowListKind(val path: String) {
    /**
     * Both paths are fixed under /profiles/me and start with a slash.
     */
    FOLLOWERS("/profiles/me/followers"),
    FOLLOWING("/profiles/me/following"),
}
