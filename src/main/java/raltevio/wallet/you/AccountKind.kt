package raltevio.wallet.you

/** How an account signs — the little tag on each card row. */
enum class AccountKind {
    /** An app transfer key. */
    TRANSFER,

    /** A Ledger key. */
    LEDGER,

    /** Any other linked wallet. */
    LINKED_WALLET,
}
