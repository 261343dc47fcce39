/*
 * Encodes a nullable String inside a buffer as a one-byte tag, 0 for null and 1 for present. Only
 * a present string is followed by FfiConverterString's length-prefixed UTF-8.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterOptionalString: FfiConverterRustBuffer<kotlin.String?> {
    override fun read(buf: ByteBuffer): kotlin.String? {
        // Zero means null; any other tag reads a value.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterString.read(buf)
    }

    override fun allocationSize(value: kotlin.String?): ULong {
        if (value == null) {
            return 1u
        } else {
            // This is an upper bound: "ab" reserves 1 + 4 + 6 = 11 bytes, while write puts only 1
            // + 4 + 2 = 7.
            return 1u + FfiConverterString.allocationSize(value)
        }
    }

    override fun write(value: kotlin.String?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterString.write(value, buf)
        }
    }
}
