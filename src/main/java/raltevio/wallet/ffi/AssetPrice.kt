package raltevio.wallet.ffi

/**
 * The price of one unit of an asset.
 */
data class AssetPrice (
    /**
     * The asset it prices.
     */
    var `asset`: kotlin.String, 
    /**
     * The price of one unit.
     */
    var `unitPrice`: kotlin.Double
) {
    
    /**
     * Empty so that other code can attach extension members to AssetPrice.Companion.
     */
    companion object
}
