package raltevio.wallet.ffi

/**
 * The rotation tier. `FAST` is instant.
 */
enum class RotationTier {
    
    /**
     * FAST is the only entry, so an exhaustive when needs just this one branch.
     */
    FAST;
    companion object
}
