/*
 * Encodes a WordCount as a four-byte Int holding the constant's position.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWordCount: FfiConverterRustBuffer<WordCount> {
    // Enum discriminants on the wire are 1-based
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 1 selects the first constant; 0, a negative value, or anything past the
        // last constant raises the index error that is rethrown below.
        WordCount.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: WordCount) = 4UL

    override fun write(value: WordCount, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
