/*
 * Each rule returns true only when busy is false and its fields pass simple text checks.
 */
package raltevio.wallet

const val MIN_PIN_CHARS = 6

/**
 * Whether each submit button would let a tap through.
 */
object SubmitRules {
    /**
     * The username is checked for blank text but the password only for empty, so a password of
     * spaces passes.
     */
    fun signIn(busy: Boolean, username: String, password: String) =
        !busy && username.isNotBlank() && password.isNotEmpty()

    fun newPassword(busy: Boolean, password: String) = !busy && password.isNotEmpty()

    fun importPhrase(busy: Boolean, phrase: String) = !busy && phrase.isNotBlank()

    /**
     * For example, "123456" typed twice passes, while a matching "12345" fails the length check.
     */
    fun choosePin(busy: Boolean, pin: String, again: String) =
        !busy && pin.length >= MIN_PIN_CHARS && pin == again

    /**
     * Any lockedOutMillis other than exactly 0 blocks unlock, including negative values.
     */
    fun unlock(busy: Boolean, lockedOutMillis: Long, pin: String) =
        !busy && lockedOutMillis == 0L && pin.length >= MIN_PIN_CHARS

    fun enableBiometric(busy: Boolean, pin: String) = !busy && pin.length >= MIN_PIN_CHARS
}
