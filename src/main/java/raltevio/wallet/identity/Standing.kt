package raltevio.wallet.identity

/**
 * What a counterparty claims to be, as best the wallet can tell right now.
 *
 * A sealed shape rather than nullable scalars, so "not checked" and "no card"
 * are never shown as the same thing.
 */
sealed interface Standing {
    /**
     * Nothing has been checked, and nothing will be guessed.
     */
    data object Unchecked : Standing

    /**
     * We have asked, and this address carries no identity account.
     */
    data object NoCard : Standing

    /**
     * The identity behind this address, with its reputation and verification
     * when known.
     */
    data class Card(
        val identity: String,
        val reputation: Int?,
        val verified: Boolean?,
    ) : Standing
}
