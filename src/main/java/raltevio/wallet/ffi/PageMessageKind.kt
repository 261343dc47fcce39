/*
 * Two-constant enum whose ordinals follow declaration order, with TEXT at 0 and DIGEST at 1.
 */
package raltevio.wallet.ffi

public enum class PageMessageKind {
    
    TEXT,
    
    DIGEST;
    
    public companion object
}
