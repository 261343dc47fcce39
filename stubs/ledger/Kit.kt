// Stand-in for the Ledger Device Management Kit, which is not served here (README, Stand-ins):
// the kit's entry point and the members ledger/DmkLedgerDevices.kt calls, over the one stand-in
// Ledger of StandInLedger.kt, attached over USB. Not the library: written from the app's calls.
package com.ledger.devicemanagement

import android.content.Context
import com.ledger.devicemanagement.api.DeviceOperationFailureReason
import com.ledger.devicemanagement.api.DeviceOperationResult
import com.ledger.devicemanagement.api.apdu.ApduPayload
import com.ledger.devicemanagement.api.command.openapp.OpenApplicationCommandFailureReason
import com.ledger.devicemanagement.api.connection.ConnectedDevice
import com.ledger.devicemanagement.api.connection.ConnectionResult
import com.ledger.devicemanagement.api.deviceaction.DeviceActionResult
import com.ledger.devicemanagement.api.deviceaction.openapp.OpenApplicationDeviceAction
import com.ledger.devicemanagement.api.deviceaction.openapp.OpenApplicationUserInteractionDeviceAction
import com.ledger.devicemanagement.api.discovery.DiscoveryDevice
import com.ledger.devicemanagement.api.discovery.DiscoveryResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

interface DeviceManagementKitApi {
    fun startDiscoveringDevices(): Flow<DiscoveryResult>

    fun stopDiscoveringDevices()

    suspend fun connectDevice(device: DiscoveryDevice): ConnectionResult

    val connectedDevices: List<ConnectedDevice>

    suspend fun sendApdu(deviceId: String, apdu: ApduPayload): DeviceOperationResult<ByteArray>

    fun executeDeviceAction(deviceId: String, action: OpenApplicationDeviceAction): Flow<DeviceActionResult>
}

class DeviceManagementKitBuilder internal constructor() {
    /** A USB device needs no radio state, so the stand-in keeps nothing of the context. */
    fun setContext(context: Context) = Unit
}

fun deviceManagementKit(block: DeviceManagementKitBuilder.() -> Unit): DeviceManagementKitApi {
    DeviceManagementKitBuilder().block()
    // Nothing the builder block sets is kept, and each call wraps whichever StandInLedger.device
    // is current at that moment.
    return StandInKit(StandInLedger.device)
}

/** A kit that sees exactly one device, [ledger]. */
private class StandInKit(private val ledger: StandInLedger) : DeviceManagementKitApi {
    private val scanning = MutableStateFlow(false)

    @Volatile
    private var connected: ConnectedDevice? = null

    /** The device is found at once; the scan then runs until it is stopped, as a radio scan does. */
    override fun startDiscoveringDevices(): Flow<DiscoveryResult> = flow {
        scanning.value = true
        emit(DiscoveryResult.DevicesDiscovered(listOf(ledger.found)))
        scanning.first { !it }
    }

    override fun stopDiscoveringDevices() {
        scanning.value = false
    }

    override suspend fun connectDevice(device: DiscoveryDevice): ConnectionResult {
        if (device.uid != ledger.found.uid) return ConnectionResult.Disconnected(ConnectionResult.Failure.DeviceNotFound)
        val connection = ConnectedDevice(device.uid, device.name, device.ledgerDevice, device.connectivityType)
        connected = connection
        return ConnectionResult.Connected(connection)
    }

    override val connectedDevices: List<ConnectedDevice>
        get() = listOfNotNull(connected)

    override suspend fun sendApdu(deviceId: String, apdu: ApduPayload): DeviceOperationResult<ByteArray> =
        if (connected?.uid != deviceId) {
            DeviceOperationResult.Failure(DeviceOperationFailureReason.DeviceNotFound)
        } else {
            DeviceOperationResult.Success(ledger.exchange(apdu.rawApdu()))
        }

    override fun executeDeviceAction(deviceId: String, action: OpenApplicationDeviceAction): Flow<DeviceActionResult> =
        flow {
            when {
                connected?.uid != deviceId ->
                    emit(DeviceActionResult.Failure(DeviceOperationFailureReason.DeviceNotFound))
                action.applicationName != StandInLedger.APP_NAME ->
                    emit(DeviceActionResult.Failure(OpenApplicationCommandFailureReason.UnknownApplicationName))
                ledger.appOpen -> emit(DeviceActionResult.Success)
                else -> {
                    emit(DeviceActionResult.IntermediateValue(OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp))
                    if (ledger.approves) {
                        ledger.appOpen = true
                        emit(DeviceActionResult.Success)
                    } else {
                        emit(DeviceActionResult.Failure(OpenApplicationCommandFailureReason.UserConsentRejected))
                    }
                }
            }
        }
}
