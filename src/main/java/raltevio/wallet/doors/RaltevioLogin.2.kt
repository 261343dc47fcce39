package raltevio.wallet.doors

import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Copies into a direct buffer and flips it so position is 0 and limit is the size. The cast to
 * Buffer avoids the covariant ByteBuffer.flip overload, missing on older runtimes.
 */
private fun directBuffer(bytes: ByteArray): ByteBuffer =
    ByteBuffer.allocateDirect(bytes.size).apply { put(bytes); (this as Buffer).flip() }
