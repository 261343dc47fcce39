package raltevio.wallet.vault

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes [bytes] to [file] in [directory] so that a reader sees the old content or the new, never
 * a part: a temporary file in the same directory is written, synced and moved over [file].
 */
@Throws(IOException::class)
fun writeAtomically(directory: File, file: File, bytes: ByteArray) {
    if (!directory.isDirectory && !directory.mkdirs()) throw IOException("cannot make $directory")
    val temporary = File.createTempFile(file.name, ".tmp", directory)
    try {
        FileOutputStream(temporary).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
        temporary.delete()
    }
}
