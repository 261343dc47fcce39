package raltevio.wallet.identity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import raltevio.wallet.ffi.PendingRotation
import raltevio.wallet.ffi.RotationTier

/**
 * Remembers which identity this wallet has shipped, and where a rotation last
 * stood.
 */
class IdentityStore(private val directory: File) {

    /** Everything we know about this identity. */
    data class Record(
        /** Which key this identity belongs to, so a key switch invalidates the rest. */
        val key: String,
        /** The identity's long-term address. */
        val identity: String,
        /** The last rotation presented to the user, or null if none. */
        val lastSeenRotation: Seen?,
    )

    /**
     * Enough to make [IdentityStore]'s newness judgement decidable.
     *
     * A rotation is new when its target, its schedule or its tier differs
     * from this.
     */
    data class Seen(
        /** The address being rotated to. */
        val target: String,
        /** When the rotation takes effect. */
        val effectiveAt: Long,
        val tier: RotationTier,
    )

    /**
     * Null when nothing is recorded yet, or when the record is damaged. Either
     * way the caller treats this as a new identity.
     */
    fun read(): Record? {
        val file = File(directory, FILE)
        if (!file.exists()) return null
        val lines = try {
            file.readLines()
        } catch (_: IOException) {
            return null
        }
        /**
         * Key and identity are both required; fewer lines is treated as damaged.
         */
        if (lines.size < 2) return null
        val key = lines[0].ifBlank { null } ?: return null
        val identity = lines[1].ifBlank { null } ?: return null
        /**
         * A damaged or unreadable rotation line loses only the last-seen rotation, not the record,
         * so that rotation is reported as new again.
         */
        val seen = lines.getOrNull(2)?.ifBlank { null }?.let { decodeSeen(it) }
        return Record(key, identity, seen)
    }

    /**
     * Record that [key]'s identity is [identity]. Preserves the last-seen
     * rotation only if the record already belonged to this key and identity.
     */
    fun remember(key: String, identity: String) {
        val previous = read()
        // A change of key or identity drops the last-seen rotation, so any pending rotation on the
        // new identity counts as new.
        val seen = if (previous?.key == key && previous.identity == identity) {
            previous.lastSeenRotation
        } else {
            null
        }
        write(Record(key, identity, seen))
    }

    /**
     * Record that [rotation] has been seen, or clear the last-seen rotation
     * when it is null. Does nothing while no identity is recorded.
     */
    fun rememberRotation(rotation: PendingRotation?) {
        // Without a recorded identity, a rotation has nothing to attach to.
        val previous = read() ?: return
        write(previous.copy(
            lastSeenRotation = rotation?.let {
                Seen(it.target, it.effectiveAt, it.tier)
            },
        ))
    }

    /**
     * Is this rotation one we have not yet presented to the user? Compares
     * target, schedule, and tier against what was seen last.
     */
    fun isNew(rotation: PendingRotation?): Boolean {
        if (rotation == null) return false
        // With no record, or no rotation seen yet, every pending rotation counts as new.
        val previous = read()?.lastSeenRotation ?: return true
        return previous.target != rotation.target ||
            previous.effectiveAt != rotation.effectiveAt ||
            previous.tier != rotation.tier
    }

    // -- encoding -------------------------------------------------------------

    private fun write(record: Record) {
        // Written to a scratch file and renamed into place, so a crash never
        // leaves a half-written record.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("cannot create ${directory.path}")
        }
        val text = buildString {
            appendLine(record.key)
            appendLine(record.identity)
            record.lastSeenRotation?.let { appendLine(encodeSeen(it)) }
        }
        val target = File(directory, FILE)
        val scratch = File(directory, "$FILE.new")
        FileOutputStream(scratch).use { out ->
            out.write(text.toByteArray())
            out.flush()
            // Forces the bytes to disk before the rename, so the renamed file never points at
            // unwritten data.
            out.fd.sync()
        }
        // On a failed rename the old record stays as it was and the scratch file is removed.
        if (!scratch.renameTo(target)) {
            scratch.delete()
            throw IOException("cannot replace ${target.path}")
        }
    }

    private fun encodeSeen(seen: Seen): String =
        "${seen.target}\t${seen.effectiveAt}\t${seen.tier.name}"

    private fun decodeSeen(line: String): Seen? {
        val parts = line.split('\t')
        if (parts.size != 3) return null
        val at = parts[1].toLongOrNull() ?: return null
        // Tier is matched by enum name, as encodeSeen writes it; an unknown name makes the whole
        // line unreadable.
        val tier = RotationTier.entries.firstOrNull { it.name == parts[2] } ?: return null
        return Seen(parts[0], at, tier)
    }

    private companion object {
        const val FILE = "identity.txt"
    }
}
