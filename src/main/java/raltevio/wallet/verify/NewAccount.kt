package raltevio.wallet.verify

import raltevio.wallet.ffi.SigningKey
import raltevio.wallet.signer.AccountSigner

/**
 * The account to create. [kind] decides whether [password] and [key] are set, and any other
 * combination fails at construction.
 */
class NewAccount(
    val username: String,
    val signer: AccountSigner,
    val kind: Kind,
    /** Set, together with [key], only on a password account. */
    val password: String? = null,
    val key: SigningKey? = null,
) {
    /** A password account carries both password and key; no other kind carries both. */
    init {
        require((kind == Kind.PASSWORD) == (password != null && key != null)) {
            "a password account carries its password and key"
        }
    }

    enum class Kind { PASSWORD, SEED, LEDGER, EXISTING }
}
