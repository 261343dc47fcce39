/*
 * Pairs each purpose with the lowercase string it has on the wire.
 */
package raltevio.wallet.verify

enum class Purpose(val wire: String) {
    ENROLL("enroll"),
    VERIFY("verify"),
    RECOVER("recover"),
    CANCEL_ROTATION("cancel_rotation"),
}
