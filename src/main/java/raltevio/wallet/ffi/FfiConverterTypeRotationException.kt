/*
 * Encodes a RotationException as a 4-byte variant tag followed by that variant's string fields,
 * and decodes it back. Tag 1 is BadAddress, with what and then reason. Tag 2 is NotTheVeto, with
 * reason alone. read, allocationSize and write must agree on both the tag numbers and the field
 * order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeRotationException : FfiConverterRustBuffer<RotationException> {
    override fun read(buf: ByteBuffer): RotationException {
        // Any tag other than 1 or 2, such as 0 or 3, ends in the RuntimeException below before any
        // field is read.
        return when (buf.getInt()) {
            1 -> RotationException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> RotationException.NotTheVeto(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: RotationException): ULong {
        // Each branch counts 4 bytes for the putInt tag plus its strings, matching exactly what
        // write emits for that variant.
        return when(value) {
            is RotationException.BadAddress -> (
                    4UL
                    + FfiConverterString.allocationSize(value.what)
                    + FfiConverterString.allocationSize(value.reason)
                    )
            is RotationException.NotTheVeto -> (
                    4UL
                    + FfiConverterString.allocationSize(value.reason)
                    )
        }
    }

    override fun write(value: RotationException, buf: ByteBuffer) {
        when(value) {
            is RotationException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is RotationException.NotTheVeto -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
