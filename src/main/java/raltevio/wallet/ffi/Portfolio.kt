package raltevio.wallet.ffi

/**
 * The portfolio a wallet is worth: each holding valued, and the sum of what could be valued.
 *
 * `total` is the priced total; `priced` / `unpriced` say what it covers.
 */
public data class Portfolio (
    public var `holdings`: List<ValuedHolding>, 
    public var `total`: kotlin.Double, 
    public var `priced`: kotlin.UInt, 
    public var `unpriced`: kotlin.UInt) {
    /**
     * When unpriced is above zero, total leaves those holdings out and understates the worth.
     */
    public companion object
}
