/*
 * Declares four thumb positions as a plain enum with no attached data or behaviour.
 */
package raltevio.wallet.verify

enum class Thumb {
    OUT,
    WIDE,
    UP,
    FOLDED,
}
