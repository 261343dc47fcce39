@file:JvmName("SwapRepositoryKt")

package raltevio.wallet.swap

/**
 * How many lamports the Purse is short of for a swap.
 *
 * The balance is first raised to [rent]. If what is left after that plus [proceeds] is positive but
 * below [floor], the rest up to the floor is missing too, except when the raised balance is itself
 * positive and below the floor and what is left does not exceed it.
 */
fun shortfall(
    balance: Long,
    rent: Long,
    proceeds: Long,
    floor: () -> Long,
): Long {
    val needed = maxOf(balance, rent)
    val afterProceeds = needed - rent + proceeds
    if (afterProceeds <= 0) return needed - balance
    // floor is called only once the swap leaves something. With balance 1200, rent 300, proceeds 0
    // and floor 1000, 900 is left and the shortfall is 100.
    val reserve = floor()

    val floored = when {
        afterProceeds >= reserve -> 0L
        needed in 1L..<reserve && afterProceeds <= needed -> 0L
        else -> reserve - afterProceeds
    }
    return needed - balance + floored
}
