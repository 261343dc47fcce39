package raltevio.wallet.verify

/**
 * The recovery is not ready yet; [effectiveAt] is when it takes effect, if known.
 */
class NotMaturedYet(val effectiveAt: Long?) : Exception("the recovery is not ready yet")
