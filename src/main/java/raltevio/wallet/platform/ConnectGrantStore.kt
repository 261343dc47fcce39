package raltevio.wallet.platform

import java.io.File
import raltevio.wallet.vault.writeAtomically

/**
 * The standing connect grant for one address, kept as a small file in [directory].
 */
class ConnectGrantStore(private val directory: File) {
    private val file = File(directory, FILE)

    /**
     * A missing file, another address or another header reads as not granted.
     */
    fun granted(address: String): Boolean =
        file.exists() && file.readBytes().decodeToString() == record(address)

    fun grant(address: String) {
        directory.mkdirs()
        // Replaces any earlier record, so only the latest address stays granted.
        writeAtomically(directory, file, record(address).encodeToByteArray())
    }

    // The record names the address, so a grant covers only that address.
    private fun record(address: String): String = "$HEADER\n$address"

    private companion object {
        const val FILE = "platform_connect.txt"
        const val HEADER = "raltevio-platform-connect 1"
    }
}
