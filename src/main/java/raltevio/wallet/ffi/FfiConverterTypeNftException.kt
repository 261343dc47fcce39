package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Tag 1 is BadAddress with two Strings, what then reason. Tag 2 is Unreadable with one String. Any
 * other tag throws.
 */
public object FfiConverterTypeNftException: FfiConverterRustBuffer<NftException> {
    override fun read(buf: ByteBuffer): NftException {
        return when(buf.getInt()) {
            // Kotlin evaluates arguments left to right, so the first String read becomes what.
            // Write must therefore emit what before reason.
            1 -> NftException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            2 -> NftException.Unreadable(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: NftException): ULong {
        return when(value) {
            is NftException.BadAddress -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.reason)
            )
            is NftException.Unreadable -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.reason)
            )
        }
    }

    /**
     * Each tag here must match read: 1 for BadAddress and 2 for Unreadable. The fields follow the
     * tag in the same order read expects.
     */
    override fun write(value: NftException, buf: ByteBuffer) {
        when(value) {
            is NftException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is NftException.Unreadable -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }
    }

}
