/*
 * Moves CardException values through a byte buffer as a 4-byte variant tag from 1 to 8, followed
 * by that variant's fields. read switches on the tag and reads the fields in a fixed order. write
 * emits the same tag and the same fields in the same order. allocationSize adds up the bytes write
 * will produce, so a buffer can be sized before writing. All three members must agree on tag
 * numbers and field order for every variant, or a read misaligns every field after it.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeCardError: FfiConverterRustBuffer<CardException> {
    /**
     * The tag is consumed first. A tag outside 1 through 8 throws a RuntimeException instead of
     * producing a variant, and no field bytes are read for it.
     */
    override fun read(buf: ByteBuffer): CardException = when(buf.getInt()) {
            1 -> CardException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> CardException.WrongOwner(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            3 -> CardException.WrongDiscriminator(
                FfiConverterString.read(buf),
                )
            // Fields arrive as the string first, then expected, then length, the same order write
            // uses for tag 4; swapping the two UInt reads would silently exchange the counts.
            4 -> CardException.TooShort(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            // Tag 5 carries no fields, so only the 4 tag bytes are consumed.
            5 -> CardException.LinkNamesNothing(
                )
            6 -> CardException.KeyNotAnAuthority(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            7 -> CardException.UnknownRotationTier(
                FfiConverterUByte.read(buf),
                )
            8 -> CardException.Underivable(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * Each result is the 4-byte tag plus each field's own reported size. For example,
     * LinkNamesNothing needs just 4 bytes, while UnknownRotationTier needs 4 plus whatever
     * FfiConverterUByte reports for tier.
     */
    override fun allocationSize(value: CardException): ULong = when(value) {
        is CardException.BadAddress -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.what)
            + FfiConverterString.allocationSize(value.reason)
        )
        is CardException.WrongOwner -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.what)
            + FfiConverterString.allocationSize(value.owner)
        )
        is CardException.WrongDiscriminator -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.what)
        )
        is CardException.TooShort -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.what)
            + FfiConverterUInt.allocationSize(value.expected)
            + FfiConverterUInt.allocationSize(value.length)
        )
        is CardException.LinkNamesNothing -> (
            // Size of the Int indicating the variant
            4UL
        )
        is CardException.KeyNotAnAuthority -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.identity)
            + FfiConverterString.allocationSize(value.key)
        )
        is CardException.UnknownRotationTier -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterUByte.allocationSize(value.tier)
        )
        is CardException.Underivable -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.reason)
        )
    }

    /**
     * The tag written in each branch must be the number that read maps back to the same variant;
     * for example, WrongOwner is written as 2 and read back from 2.
     */
    override fun write(value: CardException, buf: ByteBuffer) {
        when(value) {
            is CardException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is CardException.WrongOwner -> {
                buf.putInt(2)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.owner, buf)
                Unit
            }
            is CardException.WrongDiscriminator -> {
                buf.putInt(3)
                FfiConverterString.write(value.what, buf)
                Unit
            }
            is CardException.TooShort -> {
                // The order here is what, expected, length; changing it without changing read
                // would make the other side read the counts in the wrong slots.
                buf.putInt(4)
                FfiConverterString.write(value.what, buf)
                FfiConverterUInt.write(value.expected, buf)
                FfiConverterUInt.write(value.length, buf)
                Unit
            }
            is CardException.LinkNamesNothing -> {
                buf.putInt(5)
                Unit
            }
            is CardException.KeyNotAnAuthority -> {
                buf.putInt(6)
                FfiConverterString.write(value.identity, buf)
                FfiConverterString.write(value.key, buf)
                Unit
            }
            is CardException.UnknownRotationTier -> {
                // tier goes out through FfiConverterUByte, the same converter read uses for tag 7,
                // so both sides agree on its width.
                buf.putInt(7)
                FfiConverterUByte.write(value.tier, buf)
                Unit
            }
            is CardException.Underivable -> {
                buf.putInt(8)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }
    }

}
