/*
 * Holds a profile's optional username with its follower and following counts.
 */
package raltevio.wallet.profile

data class ProfileCounts(
    val username: String?,
    val followers: Int,
    val following: Int,
)
