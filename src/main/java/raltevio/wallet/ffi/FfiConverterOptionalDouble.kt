/*
 * Encodes a nullable Double inside a buffer as a one-byte tag, 0 for null and 1 for present. The
 * Double's 8 bytes follow only when it is present, so null costs a single byte.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalDouble: FfiConverterRustBuffer<kotlin.Double?> {
    override fun read(buf: ByteBuffer): kotlin.Double? {
        // Zero means null; any other tag reads a value.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterDouble.read(buf)
    }

    override fun allocationSize(value: kotlin.Double?): ULong {
        if (value == null) {
            return 1u
        } else {
            // A present value takes 1 + 8 = 9 bytes.
            return 1u + FfiConverterDouble.allocationSize(value)
        }
    }

    override fun write(value: kotlin.Double?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterDouble.write(value, buf)
        }
    }
}
