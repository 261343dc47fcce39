/*
 * Four plain enum values, with no data or behaviour attached.
 */
package raltevio.wallet.platform

enum class Agreement {
    UNKNOWN,

    SIGNED_OUT,

    SAME,

    DIFFERENT,
}
