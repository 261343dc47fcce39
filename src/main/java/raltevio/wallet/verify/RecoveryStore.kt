package raltevio.wallet.verify

import java.io.File
import java.io.IOException

// A pending recovery record kept as plain text in [directory], one field per line:
//
//   identity
//   key
//   signature
//   effective_at   seconds, optional
class RecoveryStore(private val directory: File) {

    /**
     * One recorded recovery.
     *
     * @property effectiveAt the effective time in seconds, or null when the
     *  stored record has no fourth line.
     */
    data class Pending(
        val identity: String,
        val key: String,
        val signature: String,
        val effectiveAt: Long?,
    )

    fun read(): Pending? {
        val file = File(directory, FILE)
        if (!file.exists()) return null
        val lines = try {
            file.readLines()
        } catch (_: IOException) {
            // Unreadable is treated as absent.
            return null
        }
        /**
         * Fewer than three lines, or a blank identity, key or signature, means no record; an
         * unparsable fourth line only drops effectiveAt.
         */
        if (lines.size < 3) return null
        return Pending(
            identity = lines[0].ifBlank { return null },
            key = lines[1].ifBlank { return null },
            signature = lines[2].ifBlank { return null },
            effectiveAt = lines.getOrNull(3)?.toLongOrNull(),
        )
    }

    /** The record for [key], or null when the stored one belongs to another key. */
    fun pendingFor(key: String): Pending? = read()?.takeIf { it.key == key }

    /** Replace whatever is stored. Written to a sibling and swapped in whole. */
    fun write(pending: Pending) {
        // isDirectory is checked first because mkdirs returns false for a directory that already
        // exists.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("cannot create ${directory.path}")
        }
        val contents = buildString {
            append(pending.identity).append('\n')
            append(pending.key).append('\n')
            append(pending.signature).append('\n')
            // Left out when null, so read finds three lines and gives back null.
            pending.effectiveAt?.let { append(it.toString()).append('\n') }
        }
        val file = File(directory, FILE)
        val staging = File(directory, "$FILE.new")
        // Force the bytes to disk before the swap.
        staging.outputStream().use {
            it.write(contents.toByteArray(Charsets.UTF_8))
            it.flush()
            it.fd.sync()
        }
        // On a failed swap the staging file is removed so no stray copy lingers.
        if (!staging.renameTo(file)) {
            staging.delete()
            throw IOException("cannot replace ${file.path}")
        }
    }

    /** Forget the stored record. */
    fun clear() {
        // The delete result is ignored, so clearing when nothing is stored does nothing.
        File(directory, FILE).delete()
    }

    private companion object { const val FILE = "recovery.pending" }
}
