package raltevio.wallet.you

import raltevio.wallet.ffi.RequestAction
import raltevio.wallet.ffi.SwapException
import raltevio.wallet.ffi.derivePurseAddress

/** How many characters [shortAddress] keeps on each side of the ellipsis. */
private const val SHORT_KEEP = 4

/** A saturating sum, so a corrupt listing cannot wrap a total. */
private fun saturatingSum(a: ULong, b: ULong): ULong =
    if (b > ULong.MAX_VALUE - a) ULong.MAX_VALUE else a + b

/**
 * The accounts card rows: the signing account first (marked as such), then the
 * other card keys in listing order, without duplicates and without a second
 * occurrence of the signing key.
 */
internal fun accountsOf(
    cardKeys: List<String>,
    signingKey: String,
    signingIsLedger: Boolean,
    kinds: Map<String, String> = emptyMap(),
): List<Account> =
    listOf(
        Account(
            address = signingKey,
            kind = if (signingIsLedger) AccountKind.LEDGER else AccountKind.TRANSFER,
            signing = true,
        ),
    ) + cardKeys
        .distinct()
        .filter { it != signingKey }
        .map { Account(address = it, kind = accountKindOf(kinds[it]), signing = false) }

/**
 * The kind a wallet declared: `app_key` is a transfer key, `ledger` a Ledger;
 * anything else — including no declaration — is a plain linked wallet.
 */
internal fun accountKindOf(kind: String?): AccountKind =
    when (kind) {
        "app_key" -> AccountKind.TRANSFER
        "ledger" -> AccountKind.LEDGER
        else -> AccountKind.LINKED_WALLET
    }

/**
 * The total of [balance] and every account balance. Null when the balance or
 * any account is unreadable, since a sum over absent entries would understate.
 * Saturating arithmetic: a corrupt listing cannot wrap the total.
 */
internal fun accountsTotal(balance: ULong?, accounts: List<ULong?>): ULong? {
    // One unreadable entry makes the whole total null, not just that term.
    if (balance == null || accounts.any { it == null }) return null
    // The null check above guarantees next is non-null here; an empty list yields balance alone.
    return accounts.fold(balance) { sum, next -> saturatingSum(sum, checkNotNull(next)) }
}

/**
 * The transfers this wallet made to its own balance purse, summed per mint in
 * first-seen order. A transfer whose purse cannot be derived is skipped.
 */
internal fun balanceTopUps(
    actions: List<RequestAction>,
    identity: String?,
): List<BalanceTopUp> {
    // Without an identity there is no purse to derive, so nothing counts as a top-up.
    identity ?: return emptyList()
    // Insertion order keeps mints in the order their first top-up appears.
    val totals = LinkedHashMap<String, BalanceTopUp>()
    for (action in actions) {
        if (action !is RequestAction.TokenTransfer || !action.byThisWallet) continue
        val mint = action.mint ?: continue
        val purse =
            try {
                derivePurseAddress(identity, mint)
            } catch (e: SwapException) {
                // One mint failing derivation skips only that transfer, not the whole list.
                continue
            }
        // Only transfers landing in this wallet's own purse for that mint count.
        if (action.destination != purse) continue
        val prior = totals[mint]
        // Decimals come from the latest transfer that declares them, else from an earlier one.
        totals[mint] =
            BalanceTopUp(
                mint = mint,
                amount = saturatingSum(prior?.amount ?: 0uL, action.amount),
                decimals = action.decimals ?: prior?.decimals,
            )
    }
    return totals.values.toList()
}

/** A long address shortened for display; anything up to the cut shows whole. */
internal fun shortAddress(address: String): String =
    if (address.length <= SHORT_KEEP * 2 + 1) {
        // Keeping 4 + ellipsis + 4 is 9 characters, so up to 9 nothing is saved: "abcdefghij"
        // becomes "abcd…ghij".
        address
    } else {
        "${address.take(SHORT_KEEP)}…${address.takeLast(SHORT_KEEP)}"
    }
