/*
 * Converts StatsException values to and from a ByteBuffer. Write puts a 4-byte Int tag naming the
 * case (1 to 9) and then that case's fields in a fixed order. Read consumes the tag and rebuilds
 * the matching case by reading the same fields in the same order. AllocationSize reports the bytes
 * write will need: 4 for the tag plus each field's size. The three methods share no state but must
 * agree on tag numbers, field order and field converters, or every later read in the buffer
 * misaligns.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeStatsException : FfiConverterRustBuffer<StatsException> {
    /**
     * Reads from the buffer's current position and advances past the tag and fields. Values go to
     * each case's constructor by position, so the read order alone decides which property receives
     * which value.
     */
    override fun read(buf: ByteBuffer): StatsException {
        

        // The tag is read once here. Any unknown tag, including 0 or anything above 9, falls to
        // the else branch and throws without reading further.
        return when(buf.getInt()) {
            1 -> StatsException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> StatsException.WrongOwner(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            3 -> StatsException.WrongDiscriminator(
                FfiConverterString.read(buf),
                )
            // TooShort is laid out as a string and then two unsigned ints, expected first and
            // length second, matching write. Swapping these reads would silently exchange the two
            // values.
            4 -> StatsException.TooShort(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            // WrongSubject's second string becomes found and its third expected, the reverse of
            // TooShort's expected-first order.
            5 -> StatsException.WrongSubject(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            6 -> StatsException.UnknownLayoutVersion(
                FfiConverterUByte.read(buf),
                )
            7 -> StatsException.NotThisVerifiedPass(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            8 -> StatsException.WrongPlanet(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            9 -> StatsException.Underivable(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Must equal exactly the bytes write produces for the same value, and the 4UL covers the Int
     * tag. For example, a WrongDiscriminator costs 4 plus the size FfiConverterString reports for
     * what.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun allocationSize(value: StatsException) = 4UL + when(value) {
        is StatsException.BadAddress -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.reason))
        }
        is StatsException.WrongOwner -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.owner))
        }
        is StatsException.WrongDiscriminator -> {
            (FfiConverterString.allocationSize(value.what))
        }
        is StatsException.TooShort -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterUInt.allocationSize(value.expected)
                + FfiConverterUInt.allocationSize(value.length))
        }
        is StatsException.WrongSubject -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.found)
                + FfiConverterString.allocationSize(value.expected))
        }
        is StatsException.UnknownLayoutVersion -> {
            (FfiConverterUByte.allocationSize(value.found))
        }
        is StatsException.NotThisVerifiedPass -> {
            (FfiConverterString.allocationSize(value.field)
                + FfiConverterString.allocationSize(value.subject))
        }
        is StatsException.WrongPlanet -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterUInt.allocationSize(value.found)
                + FfiConverterUInt.allocationSize(value.expected))
        }
        is StatsException.Underivable -> {
            (FfiConverterString.allocationSize(value.reason))
        }
    }

    /**
     * Writes at the buffer's current position and assumes room for at least allocationSize(value)
     * bytes. Each case puts its tag first so read can pick the branch before any field.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun write(value: StatsException, buf: ByteBuffer) {
        when(value) {
            is StatsException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is StatsException.WrongOwner -> {
                buf.putInt(2)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.owner, buf)
                Unit
            }
            is StatsException.WrongDiscriminator -> {
                buf.putInt(3)
                FfiConverterString.write(value.what, buf)
                Unit
            }
            is StatsException.TooShort -> {
                buf.putInt(4)
                FfiConverterString.write(value.what, buf)
                FfiConverterUInt.write(value.expected, buf)
                FfiConverterUInt.write(value.length, buf)
                Unit
            }
            is StatsException.WrongSubject -> {
                buf.putInt(5)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.found, buf)
                FfiConverterString.write(value.expected, buf)
                Unit
            }
            is StatsException.UnknownLayoutVersion -> {
                buf.putInt(6)
                FfiConverterUByte.write(value.found, buf)
                Unit
            }
            is StatsException.NotThisVerifiedPass -> {
                buf.putInt(7)
                FfiConverterString.write(value.field, buf)
                FfiConverterString.write(value.subject, buf)
                Unit
            }
            is StatsException.WrongPlanet -> {
                // WrongPlanet writes found before expected, the order that read relies on for its
                // two unsigned ints.
                buf.putInt(8)
                FfiConverterString.write(value.what, buf)
                FfiConverterUInt.write(value.found, buf)
                FfiConverterUInt.write(value.expected, buf)
                Unit
            }
            is StatsException.Underivable -> {
                buf.putInt(9)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
