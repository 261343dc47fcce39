package raltevio.wallet.ffi

/**
 * The cost parameters of a PIN seal: memory in KiB, iterations and parallelism.
 */
public data class PinCost (
    public var `memoryKib`: kotlin.UInt,
    public var `iterations`: kotlin.UInt,
    public var `parallelism`: kotlin.UInt
) {
    /**
     * All three are UInt, so none can be negative; mutating a field changes equality and hash.
     */
    public companion object
}
