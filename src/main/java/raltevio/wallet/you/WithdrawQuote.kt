package raltevio.wallet.you

/**
 * A quoted withdrawal: [transaction] for [amount] to [destination], with
 * [fee] and [net].
 */
data class WithdrawQuote(
    val transaction: String,
    val amount: ULong,
    val fee: ULong,
    val net: ULong,
    val destination: String,
)
