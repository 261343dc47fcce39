package raltevio.wallet.swap

/**
 * A token the Purse can swap to or from. See [swapTokens] for where it comes from.
 */
data class SwapToken(val mint: String, val label: String)
