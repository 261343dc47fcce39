package raltevio.wallet.vault

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

import raltevio.wallet.ledger.LedgerPath

/**
 * Write-once storage for the hardware account's record: the address, the path that derives it, and
 * the name the device reported. The file is written atomically, one field per line under a header.
 */
class HardwareKeyStore(private val directory: File) {
    private val file = File(directory, FILE)

    /** The stored record, or `null` when the key has never been set up. */
    @Throws(VaultFormatException::class)
    fun read(): HardwareKeyRecord? {
        if (!file.exists()) return null

        // split keeps a trailing empty field, so a file ending in a newline gives five fields and
        // is rejected.
        val fields = file.readBytes().toString(UTF_8).split('\n')
        // Exactly four lines, in this order: header, address, path, device name.
        if (fields.size != LINES || fields[0] != HEADER) {
            throw VaultFormatException("the hardware key record is not one this build wrote")
        }
        val path =
            try {
                LedgerPath.parse(fields[2])
            } catch (e: IllegalArgumentException) {
                // A path LedgerPath cannot parse counts as a format error, the same as a bad
                // header.
                throw VaultFormatException("the hardware key record's path is unreadable: ${e.message}")
            }
        return HardwareKeyRecord(address = fields[1], path = path, deviceName = fields[3])
    }

    /**
     * Records [record]. Refuses to overwrite: an existing record makes this throw
     * [UnlockException.AlreadySetUp].
     */
    @Throws(UnlockException.AlreadySetUp::class)
    fun write(record: HardwareKeyRecord) {
        // Write-once: an existing record is never replaced, not even by an identical one.
        if (file.exists()) throw UnlockException.AlreadySetUp()

        // One line per field and no way for the device name to carry a newline: it is whatever the
        // device reported, and that may include one.
        val name = record.deviceName.replace('\n', ' ').replace('\r', ' ')
        // The line count must stay at LINES, or read() refuses the file.
        val body = listOf(HEADER, record.address, record.path.toString(), name).joinToString("\n")

        writeAtomically(directory, file, body.toByteArray(UTF_8))
    }

    /** Whether a record has been written. */
    fun exists(): Boolean = file.exists()

    private companion object {
        const val FILE = "hardware.txt"

        const val HEADER = "raltevio-hardware-key 1"
        const val LINES = 4
    }
}
