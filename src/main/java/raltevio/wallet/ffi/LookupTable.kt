package raltevio.wallet.ffi

/**
 * One address-lookup table: its key and the addresses it holds.
 */
public data class LookupTable(
    var `key`: kotlin.String,
    var `addresses`: List<kotlin.String>
) {
    /**
     * An empty companion object, so extension members can be attached to the type itself.
     */
    public companion object
}
