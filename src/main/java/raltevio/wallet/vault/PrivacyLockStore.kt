package raltevio.wallet.vault

import java.io.File
import kotlin.io.readBytes

/**
 * Remembers the **Privacy lock** switch.
 *
 * It is kept in its own small file beside the vault, not inside the [VaultStorage] record,
 * so it can be read before any unlock.
 */
class PrivacyLockStore(private val directory: File) {

    /**
     * Any file content other than the exact bytes written by setEnabled(false) reads as on,
     * including a trailing newline or an unreadable header.
     */
    private val file: File = File(directory, FILE)

    /**
     * Whether screenshots and the recents preview are blocked.
     *
     * Defaults to **on**: only a file that explicitly says "off" turns it off.
     */
    fun enabled(): Boolean =
        if (!file.exists()) true else file.readBytes().toString(Charsets.UTF_8) != HEADER + "\n" + OFF

    fun setEnabled(enabled: Boolean) {
        // Written with no trailing newline, because enabled() compares the whole file byte for
        // byte.
        writeAtomically(directory, file, "$HEADER\n${if (enabled) ON else OFF}".toByteArray(Charsets.UTF_8))
    }

    private companion object {
        const val FILE = "privacy_lock.txt"
        const val HEADER = "raltevio-privacy-lock 1"
        const val ON = "on"
        const val OFF = "off"
    }
}
