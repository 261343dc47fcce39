package raltevio.wallet.ledger

/**
 * Why a Ledger could not be reached or could not sign.
 */
enum class LedgerProblem {
    /** No suitable Ledger answered the scan. */
    NOT_FOUND,

    /** Bluetooth is off. */
    BLUETOOTH_OFF,

    /** Location is off. */
    LOCATION_OFF,

    /** A needed runtime permission is not granted. */
    PERMISSION_MISSING,

    /** The device is locked. */
    LOCKED,

    /** The Solana application is not open on the device. */
    APP_NOT_OPEN,

    /** The Solana application is not installed on the device. */
    APP_NOT_INSTALLED,

    /** Blind signing is turned off on the device. */
    BLIND_SIGNING_OFF,

    /** The person rejected the request on the device. */
    REJECTED,

    /** The connection was lost. */
    DISCONNECTED,

    /** The device that answered is not the expected one. */
    WRONG_DEVICE,

    /** The message is too large for the device. */
    TOO_LARGE,

    /** The device refused the request for another reason. */
    REFUSED,
}
