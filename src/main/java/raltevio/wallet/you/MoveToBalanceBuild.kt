package raltevio.wallet.you

/** A built move to the Balance: the [transaction], the [amount] it moves and the [key] it belongs to. */
data class MoveToBalanceBuild(
    val transaction: String,
    val amount: ULong,
    val key: String,
)
