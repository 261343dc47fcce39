/*
 * Connects the app's LedgerDevices interface to the Device Management Kit for scanning,
 * connecting, sending APDUs and opening the Solana app. discover collects the SDK's discovery
 * stream in a background coroutine and caches each SDK DiscoveryDevice by uid. connect can then
 * find the device from the id in a FoundDevice, so a device must have been reported by a scan
 * before it can be connected. Each connection is a DmkConnection whose calls block the calling
 * thread in runBlocking under DEVICE_TIMEOUT and turn SDK failure reasons into LedgerException
 * values. get creates one instance on first use and returns it on every later call.
 */
package raltevio.wallet.ledger

import android.content.Context
import com.ledger.devicemanagement.DeviceManagementKitApi
import com.ledger.devicemanagement.deviceManagementKit
import com.ledger.devicemanagement.api.DeviceOperationFailureReason
import com.ledger.devicemanagement.api.DeviceOperationResult
import com.ledger.devicemanagement.api.apdu.ApduPayload
import com.ledger.devicemanagement.api.command.openapp.OpenApplicationCommandFailureReason
import com.ledger.devicemanagement.api.connection.ConnectedDevice
import com.ledger.devicemanagement.api.connection.ConnectionResult
import com.ledger.devicemanagement.api.deviceaction.DeviceActionResult
import com.ledger.devicemanagement.api.deviceaction.UserInteractionRequirement
import com.ledger.devicemanagement.api.deviceaction.openapp.OpenApplicationDeviceAction
import com.ledger.devicemanagement.api.deviceaction.openapp.OpenApplicationUserInteractionDeviceAction
import com.ledger.devicemanagement.api.discovery.ConnectivityType
import com.ledger.devicemanagement.api.discovery.DiscoveryDevice
import com.ledger.devicemanagement.api.discovery.DiscoveryResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach

/**
 * Talks to Ledger devices through the Device Management Kit.
 */
class DmkLedgerDevices private constructor(private val kit: DeviceManagementKitApi) : LedgerDevices {

    /** Runs device scans off the main thread; one failing child does not cancel the others. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Devices seen while scanning, keyed by id and kept as the opaque values the
     * SDK needs to connect to them.
     *
     * The shared UI works in [FoundDevice], which carries only what a screen
     * needs to show. Connecting needs the SDK's own [DiscoveryDevice], so it is
     * looked up again by id.
     */
    private val discovered = ConcurrentHashMap<String, DiscoveryDevice>()

    /**
     * Starts a scan and returns a handle that stops it; the listener gets onDevices for each batch
     * and exactly one onEnded, with null or a problem.
     */
    override fun discover(listener: DiscoveryListener): AutoCloseable {
        // A scan is reported over exactly once, whichever path notices it first.
        val ended = AtomicBoolean(false)
        // compareAndSet lets only the first caller through. For example, BluetoothDisabled calls
        // end(BLUETOOTH_OFF), and the later end(null) from finally or close is ignored, so the
        // listener sees the problem rather than a clean end.
        fun end(problem: LedgerProblem?) {
            if (ended.compareAndSet(false, true)) listener.onEnded(problem)
        }
        // The returned handle cancels this job; the scope's SupervisorJob keeps one scan's failure
        // from cancelling other scans.
        val job = scope.launch {
            try {
                kit.startDiscoveringDevices().collect { result ->
                    when (result) {
                        is DiscoveryResult.DevicesDiscovered -> {
                            // The cache is filled before the listener is told, so a listener that
                            // connects from inside onDevices finds the entry. A repeated uid
                            // overwrites the older value, and nothing in this class removes
                            // entries.
                            result.devices.forEach { discovered[it.uid] = it }
                            // Only this batch's devices are passed on, not everything cached so
                            // far.
                            listener.onDevices(result.devices.map { found(it) })
                        }
                        DiscoveryResult.Ended ->
                            end(null)
                        DiscoveryResult.Failure.BluetoothDisabled ->
                            end(LedgerProblem.BLUETOOTH_OFF)
                        DiscoveryResult.Failure.LocationDisabled ->
                            end(LedgerProblem.LOCATION_OFF)
                        DiscoveryResult.Failure.BluetoothPermissionNotGranted ->
                            end(LedgerProblem.PERMISSION_MISSING)
                        // An unsupported BLE adapter and unknown failures both reach the listener
                        // as NOT_FOUND.
                        DiscoveryResult.Failure.BluetoothBleNotSupported ->
                            end(LedgerProblem.NOT_FOUND)
                        is DiscoveryResult.Failure.Unknown ->
                            end(LedgerProblem.NOT_FOUND)
                    }
                }
            } finally {
                // Closing the scan from outside stops the collection mid-flight
                // rather than returning from it, so the stream cannot be the
                // only path to a notice.
                end(null)
            }
        }
        // Closing cancels the collection, stops the SDK scan and reports the end.
        return AutoCloseable {
            job.cancel()
            // Cancelling the collection alone does not stop the SDK's scan.
            kit.stopDiscoveringDevices()
            // job.cancel() returns before the coroutine's finally block runs, so this call reports
            // the end on the closing thread; whichever of the two calls runs first is the one the
            // listener hears.
            end(null)
        }
    }

    /**
     * Blocks the calling thread until the SDK returns a connection result.
     */
    override fun connect(device: FoundDevice): LedgerConnection {
        // An id that this instance's scans never reported fails here with NOT_FOUND, before any
        // call to the SDK.
        val found = discovered[device.id]
            ?: throw LedgerException(LedgerProblem.NOT_FOUND, "${device.name} is no longer in range")
        // A Connected result is wrapped for use; a Disconnected result's failure is mapped by
        // connectionFailure and thrown.
        return when (val result = runBlocking { kit.connectDevice(found) }) {
            is ConnectionResult.Connected -> DmkConnection(result.device)
            is ConnectionResult.Disconnected ->
                throw connectionFailure(result.failure, device.name)
        }
    }

    /**
     * Picks up a device the SDK already has connected, taking the first entry of connectedDevices,
     * or returns null when there is none, so no scan is needed.
     */
    override fun openConnection(): LedgerConnection? =
        kit.connectedDevices.firstOrNull()?.let { DmkConnection(it) }

    /**
     * An inner class so it can reach kit; every SDK call addresses the device by connected.uid.
     */
    private inner class DmkConnection(private val connected: ConnectedDevice) : LedgerConnection {

        /**
         * Built once, in the same way as found(); its name appears in every error message, and its
         * last argument is true only for USB connectivity.
         */
        override val device: FoundDevice =
            FoundDevice(
                connected.uid,
                connected.name,
                connected.ledgerDevice.name,
                connected.connectivityType is ConnectivityType.Usb,
            )

        @Throws(LedgerException::class)
        override fun exchange(apdu: ByteArray): ByteArray {
            // Sends the bytes unchanged and returns the device's response, or throws
            // LedgerException.
            val result =
                try {
                    // A timeout throws TimeoutCancellationException out of runBlocking; it is
                    // caught here and reported as DISCONNECTED.
                    runBlocking { withTimeout(DEVICE_TIMEOUT) { kit.sendApdu(connected.uid, RawApdu(apdu)) } }
                } catch (e: TimeoutCancellationException) {
                    throw LedgerException(LedgerProblem.DISCONNECTED, "${device.name} did not answer")
                }
            // On failure, the SDK's reason is mapped by operationFailure, which keeps the messages
            // the same as for other operations.
            return when (result) {
                is DeviceOperationResult.Success -> result.value
                is DeviceOperationResult.Failure -> throw operationFailure(result.reason, device.name)
            }
        }

        /**
         * Runs the SDK's open-app action and passes prompts to onPrompt while it waits. It returns
         * once the app is open and throws LedgerException otherwise.
         */
        override fun openSolanaApp(onPrompt: (LedgerPrompt) -> Unit) {
            val outcome =
                try {
                    runBlocking {
                        withTimeout(DEVICE_TIMEOUT) {
                            // onEach handles the intermediate results: UnlockDevice becomes
                            // UNLOCK, ConfirmOpenApp becomes CONFIRM_OPEN_APP, and other
                            // requirements are ignored. first then stops the flow at the first
                            // final result. For example, the sequence unlock, confirm, Success
                            // gives two prompts and then a normal return.
                            kit.executeDeviceAction(connected.uid, OpenApplicationDeviceAction(SOLANA_APP_NAME))
                                .onEach { result ->
                                    if (result is DeviceActionResult.IntermediateValue) {
                                        when (result.userRequirement) {
                                            UserInteractionRequirement.UnlockDevice ->
                                                onPrompt(LedgerPrompt.UNLOCK)
                                            OpenApplicationUserInteractionDeviceAction.ConfirmOpenApp ->
                                                onPrompt(LedgerPrompt.CONFIRM_OPEN_APP)
                                            else -> {}
                                        }
                                    }
                                }
                                .first { it !is DeviceActionResult.IntermediateValue }
                        }
                    }
                } catch (e: TimeoutCancellationException) {
                    // This timeout also covers time spent waiting for the user to unlock or
                    // confirm. It is reported as APP_NOT_OPEN, not the DISCONNECTED used by
                    // exchange.
                    throw LedgerException(
                        LedgerProblem.APP_NOT_OPEN,
                        "the Solana app was not opened on ${device.name}",
                    )
                }
            // Because of first's predicate, outcome is never an IntermediateValue, so that branch
            // does nothing.
            when (outcome) {
                is DeviceActionResult.Success -> Unit
                is DeviceActionResult.Failure ->
                    throw when (outcome.reason) {
                        // Reasons specific to opening an app get their own problems, and
                        // PinNotValidated becomes LOCKED, as DeviceLocked does. Every other reason
                        // goes through operationFailure.
                        OpenApplicationCommandFailureReason.UnknownApplicationName ->
                            LedgerException(
                                LedgerProblem.APP_NOT_INSTALLED,
                                "${device.name} has no Solana app",
                            )
                        OpenApplicationCommandFailureReason.UserConsentRejected ->
                            LedgerException(
                                LedgerProblem.REJECTED,
                                "opening the Solana app was declined on ${device.name}",
                            )
                        OpenApplicationCommandFailureReason.PinNotValidated ->
                            LedgerException(LedgerProblem.LOCKED, "${device.name} is locked")
                        else -> operationFailure(outcome.reason, device.name)
                    }
                is DeviceActionResult.IntermediateValue -> Unit
            }
        }
    }

    /**
     * Keeps a reference to the caller's array rather than a copy, and hands it to the SDK as the
     * APDU.
     */
    private class RawApdu(private val bytes: ByteArray) : ApduPayload {
        override fun rawApdu(): ByteArray = bytes

        override fun containsOtherData(): Boolean = false
    }

    companion object {
        /** The longest a single device operation may take. */
        private val DEVICE_TIMEOUT = 3.minutes

        /** The Solana application's name as passed to the SDK. */
        const val SOLANA_APP_NAME = "Solana"

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance; the second
         * check inside synchronized stops two threads from each creating a kit.
         */
        @Volatile
        private var instance: DmkLedgerDevices? = null

        /** The kit is opened once, on first use, and handed back thereafter. */
        fun get(context: Context): DmkLedgerDevices =
            instance ?: synchronized(this) {
                // Only the first caller's context is used, and only its application context, so
                // the kit does not keep an activity alive for the life of the process.
                instance ?: DmkLedgerDevices(
                    deviceManagementKit { setContext(context.applicationContext) },
                ).also { instance = it }
            }

        /** The shared UI's view of a device, taken from what the SDK reports. */
        private fun found(device: DiscoveryDevice) =
            FoundDevice(
                device.uid,
                device.name,
                device.ledgerDevice.name,
                device.connectivityType is ConnectivityType.Usb,
            )

        /**
         * Turns the SDK's reasons for failing into failures the product can act on,
         * so the messages shown about an operation that failed are the same
         * whichever step did.
         */
        private fun operationFailure(reason: DeviceOperationFailureReason, name: String) =
            when (reason) {
                // A locked device maps to LOCKED, a busy device or a refused derivation path to
                // REFUSED, and lost links to DISCONNECTED. Any other reason is also DISCONNECTED,
                // with the reason's text in the message.
                DeviceOperationFailureReason.DeviceLocked ->
                    LedgerException(LedgerProblem.LOCKED, "$name is locked")
                DeviceOperationFailureReason.DeviceBusy ->
                    LedgerException(LedgerProblem.REFUSED, "$name is busy with another request")
                DeviceOperationFailureReason.DerivationPathUnauthorized ->
                    LedgerException(LedgerProblem.REFUSED, "$name refused the derivation path")
                DeviceOperationFailureReason.DeviceDisconnected,
                DeviceOperationFailureReason.DeviceNotFound,
                DeviceOperationFailureReason.NoResponse,
                DeviceOperationFailureReason.NoUsbEndpointFound ->
                    LedgerException(LedgerProblem.DISCONNECTED, "$name is no longer connected")
                else ->
                    LedgerException(LedgerProblem.DISCONNECTED, "$name: $reason")
            }

        /**
         * Maps connection failures: missing permission, Bluetooth off and location off each get
         * their own problem, a missing device or address becomes NOT_FOUND, and the rest become
         * DISCONNECTED with the failure's text.
         */
        private fun connectionFailure(failure: ConnectionResult.Failure, name: String) =
            when (failure) {
                ConnectionResult.Failure.PermissionNotGranted ->
                    LedgerException(
                        LedgerProblem.PERMISSION_MISSING,
                        "no permission to connect to $name",
                    )
                ConnectionResult.Failure.DeviceConnectivityBluetoothDisabled ->
                    LedgerException(LedgerProblem.BLUETOOTH_OFF, "Bluetooth is off")
                ConnectionResult.Failure.DeviceConnectivityLocationDisabled ->
                    LedgerException(LedgerProblem.LOCATION_OFF, "location services are off")
                ConnectionResult.Failure.DeviceNotFound,
                ConnectionResult.Failure.NoDeviceAddress ->
                    LedgerException(LedgerProblem.NOT_FOUND, "$name is no longer in range")
                else ->
                    LedgerException(LedgerProblem.DISCONNECTED, "could not connect to $name: $failure")
            }
    }
}
