package raltevio.wallet.ffi

/**
 * Whether an address lies on the curve.
 */
enum class AddressKind {
    
    /**
     * An address on the curve.
     */
    ON_CURVE,
    /**
     * An address off the curve.
     */
    OFF_CURVE;
    
    /**
     * Empty so that other code can attach extension members to AddressKind.Companion.
     */
    companion object
}
