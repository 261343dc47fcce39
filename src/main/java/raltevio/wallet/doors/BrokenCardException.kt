package raltevio.wallet.doors

/**
 * The cards our keys point at do not add up: a lookup account names an
 * identity account that does not exist, or the keys open more than one
 * identity card.
 *
 * This one is not a [raltevio.wallet.ledger.LedgerException]: nothing about
 * the *device* is broken.
 */
class BrokenCardException(message: String) : Exception(message)
