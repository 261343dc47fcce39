package raltevio.wallet.you

import kotlin.comparisons.maxOf

/**
 * The total across the purse and the spendable balance.
 * Null when either source is unread: a partial sum is never returned.
 * Saturating arithmetic.
 */
fun moneyTotal(purse: ULong?, spendable: ULong?): ULong? =
    if (purse == null || spendable == null) null
    else purse.saturatingAdd(spendable)

/**
 * What the purse can actually move: nothing without terms, below the minimum,
 * or when the fee would eat it all; otherwise the purse less the fee.
 */
fun movableFromPurse(purse: ULong, terms: PurseTerms?): ULong =
    if (terms != null && purse >= terms.minimum && purse > terms.fee) purse - terms.fee
    else 0u

/** What is spendable now plus what the purse could move onto it. */
fun sendableTotal(spendable: ULong, purse: ULong, terms: PurseTerms?): ULong =
    spendable.saturatingAdd(movableFromPurse(purse, terms))

/**
 * Whether paying [amount] needs a move out of the purse first, and if so how much.
 * The move covers the shortfall plus the fee, but never less than the minimum.
 */
fun topUpFor(amount: ULong, spendable: ULong, purse: ULong, terms: PurseTerms?): TopUp {
    if (amount <= spendable) return TopUp.NotNeeded
    // Every failing branch reports the same sendable total.
    val short = TopUp.Short(sendableTotal(spendable, purse, terms))
    if (terms == null) return short
    // Example: amount 100, spendable 30, fee 5, minimum 50 gives a shortfall of 70, plus 5 is 75,
    // above 50, so the move is 75.
    val move = maxOf((amount - spendable).saturatingAdd(terms.fee), terms.minimum)
    return if (move <= purse && move > terms.fee) TopUp.Move(move, terms.fee) else short
}

/** Where [amount] can be taken from: the purse directly, the key, a move first, or nowhere. */
fun swapFrom(amount: ULong, spendable: ULong, purse: ULong, terms: PurseTerms?): SwapFrom {
    // Without terms the purse has no minimum to meet.
    if (amount <= purse && (terms == null || amount >= terms.minimum)) return SwapFrom.Purse
    if (amount <= spendable) return SwapFrom.Key
    return when (val up = topUpFor(amount, spendable, purse, terms)) {
        is TopUp.Move -> SwapFrom.MoveFirst(up)
        is TopUp.Short -> SwapFrom.Short(up.available)
        // Kept so the when stays exhaustive.
        TopUp.NotNeeded -> SwapFrom.Key
    }
}

/**
 * Checking the headroom first avoids the silent wraparound of ULong addition.
 */
private fun ULong.saturatingAdd(other: ULong): ULong =
    if (ULong.MAX_VALUE - this < other) ULong.MAX_VALUE else this + other
