package raltevio.wallet.rotation

import java.io.File
import raltevio.wallet.identity.IdentityStore
import raltevio.wallet.vault.writeAtomically

/**
 * Remembers that the user was told their card no longer names this key, so [RotationWorker]
 * tells them once, not on every run. It is kept per key and identity, in the network's vault
 * directory.
 */
class MovedWatermark(private val directory: File) {

    private val file: File = File(directory, FILE)

    /** Whether the move away from [ours] was already told. */
    fun told(ours: IdentityStore.Record): Boolean =
        file.exists() && file.readText(Charsets.UTF_8) == mark(ours)

    fun remember(ours: IdentityStore.Record) {
        writeAtomically(directory, file, mark(ours).toByteArray(Charsets.UTF_8))
    }

    /** The card names our key again, so a later move is told anew. */
    fun forget() {
        file.delete()
    }

    private fun mark(ours: IdentityStore.Record): String = "${ours.key}\n${ours.identity}"

    private companion object {
        const val FILE = "card_moved.txt"
    }
}
