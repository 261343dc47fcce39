package raltevio.wallet.you

/** One address shown on You's accounts card: the signing account first. */
data class Account(val address: String, val kind: AccountKind, val signing: Boolean)
