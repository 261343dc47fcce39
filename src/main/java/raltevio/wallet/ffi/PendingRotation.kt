package raltevio.wallet.ffi

/**
 * A pending rotation: its target, when it takes effect, and its tier.
 */
public data class PendingRotation (
    public var `target`: kotlin.String,
    public var `effectiveAt`: kotlin.Long,
    public var `tier`: RotationTier
) {
    /**
     * Fields are var, so changing one changes equals and hashCode; don't mutate an instance held
     * as a map key or in a set.
     */
    public companion object
}
