/*
 * Keeps the stored key and the PIN failure log as two UTF-8 text files in one directory, each a
 * versioned header line followed by fields, with byte fields as standard base64 and numbers as
 * decimal. Reading the vault checks the header and line count before parsing anything and turns
 * every parse failure into VaultFormatException, while a bad attempt log quietly reads as clean.
 * Both writers go through writeAtomically and join lines with no trailing newline, which the exact
 * line counts in the readers depend on.
 */
package raltevio.wallet.vault

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.util.Base64

import raltevio.wallet.ffi.PinCost

/**
 * The vault's two files in this network's vault directory: the [VaultRecord] and the
 * [AttemptLog]. Each is one field per line under a header, written atomically.
 */
class VaultStorage(private val directory: File) {
    private val vaultFile = File(directory, VAULT_FILE)
    private val attemptsFile = File(directory, ATTEMPTS_FILE)

    /** The stored record, or null when no key has been stored. */
    @Throws(VaultFormatException::class)
    fun readVault(): VaultRecord? {
        if (!vaultFile.exists()) return null
        // A file ending in a newline would split into one extra empty field and fail the count
        // check below; writeVault never writes one.
        val fields = vaultFile.readBytes().toString(UTF_8).split('\n')
        // The count picks the shape: 8 fields is the PIN slot alone and 11 adds the biometric
        // slot; any other count, or another first line, is refused before any field is parsed.
        if ((fields.size != PIN_LINES && fields.size != PIN_LINES + BIOMETRIC_LINES) || fields[0] != VAULT_HEADER) {
            throw VaultFormatException("the vault record is not one this build wrote")
        }
        // Field order follows writeVault: 1 salt, 2 to 4 the cost, 5 and 6 the PIN wrap, 7 the
        // sealed key, 8 to 10 the biometric slot.
        return try {
            VaultRecord(
                pinSalt = bytes(fields[1]),
                pinCost = PinCost(memoryKib = fields[2].toUInt(), iterations = fields[3].toUInt(), parallelism = fields[4].toUInt()),
                pinWrapped = WrappedSecret(iv = bytes(fields[5]), ciphertext = bytes(fields[6])),
                pinSealedKey = bytes(fields[7]),
                biometric = if (fields.size == PIN_LINES) null else BiometricSlot(
                    wrapped = WrappedSecret(iv = bytes(fields[8]), ciphertext = bytes(fields[9])),
                    sealedKey = bytes(fields[10]),
                ),
            )
        } catch (e: IllegalArgumentException) {
            // A bad number or bad base64 both throw IllegalArgumentException.
            throw VaultFormatException("the vault record is unreadable: ${e.message}")
        }
    }

    @Throws(IOException::class)
    fun writeVault(record: VaultRecord) {
        val lines = mutableListOf(
            VAULT_HEADER,
            text(record.pinSalt),
            record.pinCost.memoryKib.toString(),
            record.pinCost.iterations.toString(),
            record.pinCost.parallelism.toString(),
            text(record.pinWrapped.iv),
            text(record.pinWrapped.ciphertext),
            text(record.pinSealedKey),
        )
        // The three biometric fields bring the count from 8 to 11, the only other shape readVault
        // accepts.
        record.biometric?.let { lines += listOf(text(it.wrapped.iv), text(it.wrapped.ciphertext), text(it.sealedKey)) }
        writeAtomically(directory, vaultFile, lines.joinToString("\n").toByteArray(UTF_8))
    }

    /**
     * The failure record. A missing or unreadable file reads as no failures recorded at time 0,
     * so a lockout is never invented.
     */
    fun readAttempts(): AttemptLog {
        // A missing file makes readBytes throw, so it lands here as null, like any other read
        // error.
        val fields = runCatching { attemptsFile.readBytes().toString(UTF_8).split('\n') }.getOrNull()
        // Exactly four fields are expected: the header, the failure count, the lock end and the
        // time recorded.
        if (fields == null || fields.size != 4 || fields[0] != ATTEMPTS_HEADER) return AttemptLog.clean(0L)
        // Each elvis returns a clean log from inside the call, so fields "3", "abc", "5" give
        // clean(0), never a log mixing parsed and default values.
        return AttemptLog(
            failures = fields[1].toIntOrNull() ?: return AttemptLog.clean(0L),
            lockedUntilMillis = fields[2].toLongOrNull() ?: return AttemptLog.clean(0L),
            recordedAtMillis = fields[3].toLongOrNull() ?: return AttemptLog.clean(0L),
        )
    }

    @Throws(IOException::class)
    fun writeAttempts(log: AttemptLog) {
        // The values go through joinToString as decimal text, in the order readAttempts parses
        // them.
        val body = listOf(ATTEMPTS_HEADER, log.failures, log.lockedUntilMillis, log.recordedAtMillis).joinToString("\n")
        writeAtomically(directory, attemptsFile, body.toByteArray(UTF_8))
    }

    /**
     * Standard base64, not the URL-safe alphabet; any other character makes decode throw
     * IllegalArgumentException, which readVault maps.
     */
    private fun bytes(field: String): ByteArray = Base64.getDecoder().decode(field)

    private fun text(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private companion object {
        const val VAULT_FILE = "vault.txt"
        const val ATTEMPTS_FILE = "attempts.txt"
        const val VAULT_HEADER = "raltevio-vault 1"
        const val ATTEMPTS_HEADER = "raltevio-attempts 1"
        const val PIN_LINES = 8
        const val BIOMETRIC_LINES = 3
    }
}
