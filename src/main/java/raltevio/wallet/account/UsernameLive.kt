package raltevio.wallet.account

/**
 * The username screen, live: the advice it prints as a handle is typed, and the answer it prints
 * once typing has paused.
 */
object UsernameLive {
    /** How long typing must pause before availability is asked about. */
    const val PAUSE_MILLIS = 400L

    /** The handle's alphabet while it is being typed: a draft may be shorter than 3, but never longer than [MAX_LENGTH]. */
    private val ALLOWED = Regex("^[A-Za-z_-]*$")
    private const val MAX_LENGTH = 30

    /** What the screen says the moment a key lands: the grammar warning while the handle is broken, silence while it may yet heal. */
    fun typed(text: String): LiveUsername {
        val trimmed = text.trim()
        // A draft of zero to two characters stays Quiet here; only a disallowed character or more
        // than thirty characters makes it Invalid.
        return if (ALLOWED.matches(trimmed) && trimmed.length <= MAX_LENGTH) {
            LiveUsername.Quiet
        } else {
            LiveUsername.Invalid
        }
    }

    /** What the screen says once typing has paused, before the network has answered: `Quiet` for an emptied field, `Invalid` for a malformed handle, and `null` for a handle that is worth asking about. */
    fun paused(text: String): LiveUsername? =
        when {
            // This is checked before the grammar, so an emptied field clears the message instead
            // of warning.
            text.trim().isEmpty() -> LiveUsername.Quiet
            !Usernames.wellFormed(text) -> LiveUsername.Invalid
            else -> null
        }

    /**
     * What a finished availability request for [text] should print. A failure stays quiet: silence
     * is an unknown rather than a lie.
     */
    fun answered(
        text: String,
        free: Result<Boolean>,
    ): LiveUsername {
        val asked = text.trim()
        // Available and Taken carry the trimmed handle, so typing "  ab_c " prints "ab_c".
        return free.fold(
            onSuccess = { if (it) LiveUsername.Available(asked) else LiveUsername.Taken(asked) },
            onFailure = { LiveUsername.Quiet },
        )
    }
}
