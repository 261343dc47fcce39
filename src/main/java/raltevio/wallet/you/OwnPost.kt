package raltevio.wallet.you

/** One of the user's own posts, with an optional [planet]. */
data class OwnPost(val id: String, val body: String, val planet: Int?)
