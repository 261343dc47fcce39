// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the outcome and failure types of device operations that ledger/DmkLedgerDevices.kt reads.
package com.ledger.devicemanagement.api

/** Why an operation on a device failed. Open: other kits' reasons extend it. */
interface DeviceOperationFailureReason {
    data object DeviceLocked : DeviceOperationFailureReason
    data object DeviceBusy : DeviceOperationFailureReason
    data object DerivationPathUnauthorized : DeviceOperationFailureReason
    data object DeviceDisconnected : DeviceOperationFailureReason
    data object DeviceNotFound : DeviceOperationFailureReason
    data object NoResponse : DeviceOperationFailureReason
    data object NoUsbEndpointFound : DeviceOperationFailureReason
}

/** The outcome of one operation on a device. */
sealed class DeviceOperationResult<out T> {
    class Success<T>(val value: T) : DeviceOperationResult<T>()

    class Failure(val reason: DeviceOperationFailureReason) : DeviceOperationResult<Nothing>()
}
