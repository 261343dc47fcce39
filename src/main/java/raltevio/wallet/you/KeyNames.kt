package raltevio.wallet.you

import raltevio.wallet.R
import raltevio.wallet.vault.AccountKind

/**
 * The string resource that names [key] on the screen.
 *
 * [thisKey] is this device's own key and is named after [door]. Any other
 * key is named from its recorded kind in [kinds]; a key with no known kind
 * is `other`.
 */
fun keyNameOf(key: String, thisKey: String, door: AccountKind, kinds: Map<String, String>): Int =
    when {
        // The device key is checked first, so its door names it even when kinds records another
        // kind for that address.
        key == thisKey -> when (door) {
            AccountKind.PASSWORD -> R.string.security_key_password
            AccountKind.SEED -> R.string.security_key_seed
            AccountKind.LEDGER -> R.string.security_key_ledger
            AccountKind.UNKNOWN -> R.string.security_key_this_app
        }
        // An app_key account shares the password key's name.
        kinds[key] == "app_key" -> R.string.security_key_password
        kinds[key] == "ledger" -> R.string.security_key_ledger
        else -> R.string.security_key_other
    }
