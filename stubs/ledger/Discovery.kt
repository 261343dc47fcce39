// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// what a scan reports.
package com.ledger.devicemanagement.api.discovery

/** The device model, by its marketing name. */
class LedgerDevice(val name: String)

sealed class ConnectivityType {
    data object Usb : ConnectivityType()

    data object Ble : ConnectivityType()
}

class DiscoveryDevice(
    val uid: String,
    val name: String,
    val ledgerDevice: LedgerDevice,
    val connectivityType: ConnectivityType,
)

sealed class DiscoveryResult {
    class DevicesDiscovered(val devices: List<DiscoveryDevice>) : DiscoveryResult()

    data object Ended : DiscoveryResult()

    sealed class Failure : DiscoveryResult() {
        data object BluetoothDisabled : Failure()
        data object LocationDisabled : Failure()
        data object BluetoothPermissionNotGranted : Failure()
        data object BluetoothBleNotSupported : Failure()

        class Unknown(val message: String?) : Failure()
    }
}
