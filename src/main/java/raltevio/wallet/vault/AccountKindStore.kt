package raltevio.wallet.vault

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8

/**
 * Reads and writes [AccountKind] beside the vault's own blobs.
 *
 * The file holds a header line and the kind's word, so the settings screen can draw the right
 * unlock row. Only a software key's kind is ever written.
 */
class AccountKindStore(private val directory: File) {
    private val file = File(directory, FILE)

    /**
     * The recorded kind, or [AccountKind.UNKNOWN] when there is no file or it is not one this build
     * wrote.
     */
    fun read(): AccountKind {
        if (!file.exists()) return AccountKind.UNKNOWN
        // The whole file must match one of these strings exactly, so a trailing newline, another
        // header version or the word "unknown" all read back as UNKNOWN.
        return when (file.readBytes().toString(UTF_8)) {
            "$HEADER\n${AccountKind.PASSWORD.word}" -> AccountKind.PASSWORD
            "$HEADER\n${AccountKind.SEED.word}" -> AccountKind.SEED
            "$HEADER\n${AccountKind.LEDGER.word}" -> AccountKind.LEDGER

            else -> AccountKind.UNKNOWN
        }
    }

    /** Records [kind], overwriting whatever was here. */
    fun write(kind: AccountKind) {
        // LEDGER and UNKNOWN fail here with IllegalArgumentException, before anything is written.
        require(kind == AccountKind.PASSWORD || kind == AccountKind.SEED) { "only a software key's kind is recorded" }
        writeAtomically(directory, file, "$HEADER\n${kind.word}".toByteArray(UTF_8))
    }

    private companion object {
        const val FILE = "account_kind.txt"
        const val HEADER = "raltevio-account-kind 1"
    }
}
