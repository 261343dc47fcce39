package raltevio.wallet.net

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

private const val BUFFER_BYTES = 8192

/**
 * Reads at most [maxBytes] bytes, and aborts — rather than buffering — the
 * moment a stream would exceed it.
 *
 * [maxBytes] is a complete accepted payload: a stream of exactly that size is
 * returned. The check runs after each chunk and before it is buffered, so no
 * partial oversized body is ever handed to a JSON decoder.
 */
@Throws(IOException::class)
fun InputStream.readAtMost(maxBytes: Int): ByteArray {
    require(maxBytes >= 0) { "a cap is not negative" }
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(BUFFER_BYTES)
    // A Long, so adding chunk counts never wraps, even near Int.MAX_VALUE.
    var total = 0L
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        total += count
        // With maxBytes 10000, chunks of 8192 and 1808 reach exactly 10000 and pass; one more byte
        // throws.
        if (total > maxBytes) throw ResponseTooLargeException(maxBytes)
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
