/*
 * Declares four strategy values as a plain enum with no attached data or behaviour.
 */
package raltevio.wallet.verify

enum class Strategy {
    REGIONS,
    MANUAL,
    COMPENSATION,
    CAMERA_DEFAULT,
}
