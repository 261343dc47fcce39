/*
 * Moves DerivationException values through a byte buffer as a 4-byte variant tag from 1 to 4,
 * followed by that variant's string or UInt fields. read, write and allocationSize must agree on
 * each tag and on field order, because the buffer holds only what each converter writes and
 * nothing that marks where one field ends.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeDerivationError: FfiConverterRustBuffer<DerivationException> {
    /**
     * An unknown tag throws a RuntimeException. NoBumpFound, tag 4, reads nothing past the tag.
     */
    override fun read(buf: ByteBuffer): DerivationException = when(buf.getInt()) {
            1 -> DerivationException.BadProgramId(
                FfiConverterString.read(buf),
                )
            2 -> DerivationException.TooManySeeds(
                FfiConverterUInt.read(buf),
                )
            // index is read before length, matching the order write uses for tag 3.
            3 -> DerivationException.SeedTooLong(
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            4 -> DerivationException.NoBumpFound(
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    /**
     * For example, TooManySeeds needs 4 bytes for the tag plus FfiConverterUInt's size for count,
     * while NoBumpFound needs only the 4.
     */
    override fun allocationSize(value: DerivationException): ULong = when(value) {
        is DerivationException.BadProgramId -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterString.allocationSize(value.reason)
        )
        is DerivationException.TooManySeeds -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterUInt.allocationSize(value.count)
        )
        is DerivationException.SeedTooLong -> (
            // Size of the Int indicating the variant
            4UL
            + FfiConverterUInt.allocationSize(value.index)
            + FfiConverterUInt.allocationSize(value.length)
        )
        is DerivationException.NoBumpFound -> (
            // Size of the Int indicating the variant
            4UL
        )
    }

    override fun write(value: DerivationException, buf: ByteBuffer) {
        when(value) {
            is DerivationException.BadProgramId -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is DerivationException.TooManySeeds -> {
                buf.putInt(2)
                FfiConverterUInt.write(value.count, buf)
                Unit
            }
            is DerivationException.SeedTooLong -> {
                buf.putInt(3)
                FfiConverterUInt.write(value.index, buf)
                FfiConverterUInt.write(value.length, buf)
                Unit
            }
            is DerivationException.NoBumpFound -> {
                buf.putInt(4)
                Unit
            }
        }
    }

}
