package raltevio.wallet.vault

/**
 * What the vault holds a key *for*, and how you prove it is yours to use.
 *
 * This is a fact about the account that the on-disk key blob cannot carry, so it is recorded in a
 * small file beside the vault. That file decides which unlock row the UI draws, never which key
 * signs.
 */
enum class AccountKind(internal val word: String) {
    /** The account is unlocked with a password. */
    PASSWORD("password"),

    /** The account is unlocked with a seed. */
    SEED("seed"),

    /** No software key to gate: a Ledger signs for this account. */
    LEDGER("ledger"),

    /** Nothing readable is recorded. */
    UNKNOWN("unknown");
}
