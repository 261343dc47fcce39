package raltevio.wallet.ledger

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Reaches the Ledger with the given name, reusing an open connection when there is one and
 * scanning for the device otherwise.
 */
class HardwareLink(
    private val devices: LedgerDevices,
    private val deviceName: String,
    private val scanMillis: Long = RECONNECT_SCAN_MILLIS,
) : LedgerLink {

    override fun ready(): SolanaApp {
        // Any open connection is reused, whichever device it is with. A scan runs only when there
        // is none.
        val connection = devices.openConnection() ?: devices.connect(find())
        connection.openSolanaApp { }
        return SolanaApp(connection)
    }

    /**
     * Scans until the named Ledger answers or the scan time runs out. If the named one is not seen,
     * a single answering Ledger is taken in its place.
     */
    private fun find(): FoundDevice {
        val finished = CountDownLatch(1)
        var found = emptyList<FoundDevice>()
        var problem: LedgerProblem? = null
        devices.discover(object : DiscoveryListener {
            override fun onDevices(devices: List<FoundDevice>) {
                // Each report replaces the earlier list rather than adding to it.
                synchronized(this@HardwareLink) { found = devices }
                // Seeing the named device ends the wait early. Otherwise the wait lasts until
                // onEnded or the scan time runs out.
                if (devices.any { it.name == deviceName }) finished.countDown()
            }

            override fun onEnded(failure: LedgerProblem?) {
                synchronized(this@HardwareLink) { problem = failure }
                finished.countDown()
            }
        }).use {
            // A timeout falls through to the same checks as an ended scan. Closing the handle
            // stops the scan either way.
            finished.await(scanMillis, TimeUnit.MILLISECONDS)
        }
        // Read both under the lock in one step.
        val (offered, failure) = synchronized(this) { found to problem }
        // The named device is taken even if the scan also reported a failure.
        offered.find { it.name == deviceName }?.let { return it }
        if (failure != null) throw LedgerException(failure, "the scan for $deviceName could not run")
        // Exactly one answering device is taken even though its name differs.
        val only = offered.singleOrNull()
            ?: throw LedgerException(
                LedgerProblem.NOT_FOUND,
                if (offered.isEmpty()) "no Ledger answered"
                else "${offered.size} Ledgers answered and none is $deviceName"
            )
        return only
    }

    companion object {
        /** How long a scan waits for the named Ledger by default. */
        const val RECONNECT_SCAN_MILLIS = 20_000L
    }
}
