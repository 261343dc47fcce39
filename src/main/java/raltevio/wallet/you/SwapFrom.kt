package raltevio.wallet.you

/**
 * Which money funds a buy.  [Short] carries the amount that is
 * available.
 */
sealed interface SwapFrom {
    data object Key : SwapFrom
    data object Purse : SwapFrom
    data class Short(val available: ULong) : SwapFrom
    /** Money is moved in first, by [move]. */
    data class MoveFirst(val move: TopUp.Move) : SwapFrom
}
