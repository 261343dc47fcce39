// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// a connected device and the outcome of connecting.
package com.ledger.devicemanagement.api.connection

import com.ledger.devicemanagement.api.discovery.ConnectivityType
import com.ledger.devicemanagement.api.discovery.LedgerDevice

class ConnectedDevice(
    val uid: String,
    val name: String,
    val ledgerDevice: LedgerDevice,
    val connectivityType: ConnectivityType,
)

sealed class ConnectionResult {
    class Connected(val device: ConnectedDevice) : ConnectionResult()

    class Disconnected(val failure: Failure) : ConnectionResult()

    /** Why a connection failed. Open: the radio kinds add their own. */
    interface Failure {
        data object PermissionNotGranted : Failure
        data object DeviceConnectivityBluetoothDisabled : Failure
        data object DeviceConnectivityLocationDisabled : Failure
        data object DeviceNotFound : Failure
        data object NoDeviceAddress : Failure
    }
}
