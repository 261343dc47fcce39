package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Each error is encoded as a 4-byte variant tag from 1 to 5, then that variant's fields. Only
 * Malformed carries a field, its reason string.
 */
public object FfiConverterTypeEnvelopeError : FfiConverterRustBuffer<EnvelopeException> {
    override fun read(buf: ByteBuffer): EnvelopeException {
        
            // Tags must match the ones write uses. Any other tag throws instead of falling back to
            // some default error.
            return when(buf.getInt()) {
            1 -> EnvelopeException.Malformed(
                FfiConverterString.read(buf)
                )
            2 -> EnvelopeException.UnsupportedVersion()
            3 -> EnvelopeException.WrongKey()
            4 -> EnvelopeException.InconsistentKey()
            5 -> EnvelopeException.BadIdentity()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * This must equal what write puts in the buffer: 4 bytes for the tag, plus the reason string
     * for Malformed.
     */
    override fun allocationSize(value: EnvelopeException): ULong {
        return when(value) {
            is EnvelopeException.Malformed -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
            is EnvelopeException.UnsupportedVersion -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is EnvelopeException.WrongKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is EnvelopeException.InconsistentKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is EnvelopeException.BadIdentity -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    override fun write(value: EnvelopeException, buf: ByteBuffer) {
        when(value) {
            is EnvelopeException.Malformed -> {
                // The tag numbers here must mirror the when branches in read.
                buf.putInt(1)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is EnvelopeException.UnsupportedVersion -> {
                buf.putInt(2)
                Unit
            }
            is EnvelopeException.WrongKey -> {
                buf.putInt(3)
                Unit
            }
            is EnvelopeException.InconsistentKey -> {
                buf.putInt(4)
                Unit
            }
            is EnvelopeException.BadIdentity -> {
                buf.putInt(5)
                Unit
            }
        }
    }

}
