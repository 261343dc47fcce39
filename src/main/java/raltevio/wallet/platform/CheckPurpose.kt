package raltevio.wallet.platform

/**
 * Why a verify wants a check, with the string used for it on the wire.
 */
enum class CheckPurpose(val wire: String) {
    /**
     * Wire strings are sent as is; keep them when renaming constants.
     */
    VERIFY("verify"),
    ENROLL("enroll"),
    RECOVER("recover"),
}
