package raltevio.wallet.portfolio

/**
 * Where a holding's price came from.
 *
 *  - [BONN_CURVE]: marked against the Bonn curve.
 *  - [JUPITER]: priced from a Solana venue.
 *  - [NONE]: no price is owed here.
 *  - [UNAVAILABLE]: there should be a price and there is not one.
 *
 * [UNAVAILABLE] is kept apart from [NONE] so an unpriced token is not shown as if it needed no price.
 */
enum class PriceSource { BONN_CURVE, JUPITER, NONE, UNAVAILABLE }
