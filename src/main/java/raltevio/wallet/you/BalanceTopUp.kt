package raltevio.wallet.you

/** One line of the top-ups card: the transfers to the balance purse for one mint, summed. */
internal data class BalanceTopUp(
    val mint: String,
    val amount: ULong,
    val decimals: UByte?,
)
