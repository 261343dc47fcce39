/*
 * Turns an address error raised natively into a typed AddressException and back. read chooses the
 * subclass from the tag. allocationSize and write branch on the Kotlin subclass instead. All three
 * must agree on the tags and on the order of fields.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Each error is a 4-byte variant tag, then that variant's fields: 1 InvalidCharacter (the
 * character, then its 0-based index among the input's characters), 2 WrongLength, 3 Empty.
 */
public object FfiConverterTypeAddressError : FfiConverterRustBuffer<AddressException> {
    override fun read(buf: ByteBuffer): AddressException {
        // An unknown tag, such as 0 or 4, throws RuntimeException and leaves any bytes after it
        // unread.
        return when(buf.getInt()) {
            1 -> AddressException.InvalidCharacter(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                )
            2 -> AddressException.WrongLength(
                FfiConverterUInt.read(buf),
                )
            // Empty has no fields, so only the 4-byte tag is consumed.
            3 -> AddressException.Empty()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: AddressException): ULong {
        // For InvalidCharacter holding the one-unit string "x", this is 4 + (4 + 3) + 4 = 15
        // bytes, an upper bound because the string reserves 3 bytes per UTF-16 unit. This when has
        // no else branch, so it compiles only while these three subclasses cover AddressException.
        return when(value) {
            is AddressException.InvalidCharacter -> (
                4UL
                + FfiConverterString.allocationSize(value.`character`)
                + FfiConverterUInt.allocationSize(value.`index`)
            )
            is AddressException.WrongLength -> (
                4UL
                + FfiConverterUInt.allocationSize(value.`length`)
            )
            is AddressException.Empty -> (
                4UL
            )
        }
    }

    override fun write(value: AddressException, buf: ByteBuffer) {
        when(value) {
            is AddressException.InvalidCharacter -> {
                buf.putInt(1)
                FfiConverterString.write(value.`character`, buf)
                FfiConverterUInt.write(value.`index`, buf)
                Unit
            }
            is AddressException.WrongLength -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.`length`, buf)
                Unit
            }
            is AddressException.Empty -> {
                buf.putInt(3)
                Unit
            }
        }
    }
}
