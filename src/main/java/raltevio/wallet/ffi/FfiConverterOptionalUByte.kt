/*
 * Wraps FfiConverterUByte with a leading tag byte so a missing UByte can cross the buffer: 0 means
 * null, and any other tag means a UByte follows.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalUByte: FfiConverterRustBuffer<UByte?> {
    override fun read(buf: ByteBuffer): UByte? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterUByte.read(buf)
    }

    override fun allocationSize(value: UByte?): ULong {
        if (value == null) {
            return 1u
        } else {
            return 1u + FfiConverterUByte.allocationSize(value)
        }
    }

    override fun write(value: UByte?, buf: ByteBuffer) {
        if (value == null) {
            // A null value writes just this tag, matching the size of 1 returned above.
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterUByte.write(value, buf)
        }
    }
}
