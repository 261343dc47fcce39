/*
 * Reads and writes a nullable PendingRotation behind a one-byte presence tag, passing the value
 * itself to FfiConverterTypePendingRotation.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalTypePendingRotation: FfiConverterRustBuffer<PendingRotation?> {
    override fun read(buf: ByteBuffer): PendingRotation? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypePendingRotation.read(buf)
    }

    override fun allocationSize(value: PendingRotation?): ULong {
        if (value == null) {
            return 1u
        } else {
            // The extra 1 is the tag byte that write puts before the value, which keeps the
            // reserved size equal to the bytes written.
            return 1u + FfiConverterTypePendingRotation.allocationSize(value)
        }
    }

    override fun write(value: PendingRotation?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypePendingRotation.write(value, buf)
        }
    }
}
