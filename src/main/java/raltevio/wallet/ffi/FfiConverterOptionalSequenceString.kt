/*
 * Encodes a nullable list of strings inside a buffer as a one-byte tag, 0 for null and 1 for
 * present. Only a present list is followed by its bytes, in the form FfiConverterSequenceString
 * reads and writes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalSequenceString: FfiConverterRustBuffer<List<kotlin.String>?> {
    override fun read(buf: ByteBuffer): List<kotlin.String>? {
        // Zero means null; any other tag reads a value.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterSequenceString.read(buf)
    }

    override fun allocationSize(value: List<kotlin.String>?): ULong {
        if (value == null) {
            return 1u
        } else {
            return 1u + FfiConverterSequenceString.allocationSize(value)
        }
    }

    override fun write(value: List<kotlin.String>?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // An empty list still writes tag 1, so after a round trip it stays an empty list and
            // does not become null.
            buf.put(1)
            FfiConverterSequenceString.write(value, buf)
        }
    }
}
