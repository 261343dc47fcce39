package raltevio.wallet.account

/** The username gate, checked locally to spare a round-trip. */
object Usernames {
    /** Three to thirty letters, underscores or hyphens. */
    private val SHAPE = Regex("^[A-Za-z_-]{3,30}$")

    /** Whether the handle, once trimmed, has the username shape. */
    fun wellFormed(handle: String): Boolean = exactly(handle.trim())

    /** Well-formedness without trimming: any rider around the handle makes it fail. */
    fun exactly(handle: String): Boolean = handle.matches(SHAPE)
}
