package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePinError : FfiConverterRustBuffer<PinException> {
    override fun read(buf: ByteBuffer): PinException {
        
        // Variant tags start at 1 and must match the numbers write emits. An unknown tag means the
        // two sides disagree on the error list, and nothing can be recovered.
        return when(buf.getInt()) {
            1 -> PinException.TooShort(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            2 -> PinException.WrongSaltLength(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            3 -> PinException.BadCost(
                FfiConverterString.read(buf),
                )
            // Tags 4 and 7 carry no payload, so reading stops right after the tag.
            4 -> PinException.Randomness()
            5 -> PinException.NotAPinBlob(
                FfiConverterString.read(buf),
                )
            6 -> PinException.NotASealedKey(
                FfiConverterString.read(buf),
                )
            7 -> PinException.WrongPin()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Each case is the 4-byte tag plus its fields. For example, TooShort takes 4 + 4 + 4 = 12
     * bytes, while Randomness and WrongPin take just 4.
     */
    override fun allocationSize(value: PinException): ULong {
        return when(value) {
            is PinException.TooShort -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.`length`)
                + FfiConverterUInt.allocationSize(value.`minimum`)
            )
            is PinException.WrongSaltLength -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterUInt.allocationSize(value.`length`)
                + FfiConverterUInt.allocationSize(value.`expected`)
            )
            is PinException.BadCost -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
            is PinException.Randomness -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
            is PinException.NotAPinBlob -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
            is PinException.NotASealedKey -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
            is PinException.WrongPin -> (
                // Add the size for the Int that specifies the variant plus the size needed for all fields
                4UL
            )
        }
    }

    override fun write(value: PinException, buf: ByteBuffer) {
        // These tag numbers must stay the same as in read. A renumbered or reordered variant would
        // decode on the other side as a different error.
        when(value) {
            is PinException.TooShort -> {
                buf.putInt(1)
                // The length is written before the minimum, matching the read order.
                FfiConverterUInt.write(value.`length`, buf)
                FfiConverterUInt.write(value.`minimum`, buf)
                Unit
            }
            is PinException.WrongSaltLength -> {
                buf.putInt(2)
                // The length is written before the expected value, matching the read order.
                FfiConverterUInt.write(value.`length`, buf)
                FfiConverterUInt.write(value.`expected`, buf)
                Unit
            }
            is PinException.BadCost -> {
                buf.putInt(3)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is PinException.Randomness -> {
                buf.putInt(4)
                Unit
            }
            is PinException.NotAPinBlob -> {
                buf.putInt(5)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is PinException.NotASealedKey -> {
                buf.putInt(6)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is PinException.WrongPin -> {
                buf.putInt(7)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
