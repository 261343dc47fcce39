/*
 * Carries SwapException values across a ByteBuffer using a tag-then-fields layout. Write emits a
 * 4-byte Int from 1 to 7 that identifies the case, followed by its fields. Read takes the tag and
 * then those fields in the same order to rebuild the case. AllocationSize gives 4 plus the fields'
 * sizes. The tag numbers and field order are the only link between the three methods, so they must
 * stay in step.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSwapException : FfiConverterRustBuffer<SwapException> {
    override fun read(buf: ByteBuffer): SwapException {
        

        // Any tag outside 1 to 7 reaches the else branch and throws a RuntimeException, leaving
        // the buffer positioned just after the bad tag.
        return when(buf.getInt()) {
            1 -> SwapException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> SwapException.NotALookupTable(
                FfiConverterString.read(buf),
                )
            3 -> SwapException.EmptyLookupTable(
                FfiConverterString.read(buf),
                )
            // RaggedLookupTable is the only case here whose payload is an unsigned int rather than
            // a string.
            4 -> SwapException.RaggedLookupTable(
                FfiConverterUInt.read(buf),
                )
            5 -> SwapException.Unmeasurable(
                FfiConverterString.read(buf),
                )
            6 -> SwapException.Underivable(
                FfiConverterString.read(buf),
                )
            7 -> SwapException.NotTheSwapPlanned(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Five of the seven cases hold a single string, so their size is 4 plus that string's size.
     * BadAddress adds two strings and RaggedLookupTable one unsigned int.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun allocationSize(value: SwapException) = 4UL + when(value) {
        is SwapException.BadAddress -> {
            (FfiConverterString.allocationSize(value.what)
                + FfiConverterString.allocationSize(value.reason))
        }
        is SwapException.NotALookupTable -> {
            (FfiConverterString.allocationSize(value.owner))
        }
        is SwapException.EmptyLookupTable -> {
            (FfiConverterString.allocationSize(value.reason))
        }
        is SwapException.RaggedLookupTable -> {
            (FfiConverterUInt.allocationSize(value.length))
        }
        is SwapException.Unmeasurable -> {
            (FfiConverterString.allocationSize(value.reason))
        }
        is SwapException.Underivable -> {
            (FfiConverterString.allocationSize(value.reason))
        }
        is SwapException.NotTheSwapPlanned -> {
            (FfiConverterString.allocationSize(value.reason))
        }
    }

    /**
     * Writing needs space for allocationSize(value) bytes from the current position. The tag goes
     * first so read can choose the case before touching any field.
     */
    @Suppress("UNUSED_EXPRESSION")
    override fun write(value: SwapException, buf: ByteBuffer) {
        when(value) {
            is SwapException.BadAddress -> {
                buf.putInt(1)
                FfiConverterString.write(value.what, buf)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SwapException.NotALookupTable -> {
                buf.putInt(2)
                FfiConverterString.write(value.owner, buf)
                Unit
            }
            is SwapException.EmptyLookupTable -> {
                buf.putInt(3)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SwapException.RaggedLookupTable -> {
                buf.putInt(4)
                FfiConverterUInt.write(value.length, buf)
                Unit
            }
            is SwapException.Unmeasurable -> {
                buf.putInt(5)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SwapException.Underivable -> {
                buf.putInt(6)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
            is SwapException.NotTheSwapPlanned -> {
                // NotTheSwapPlanned takes tag 7, the highest value read accepts. A new case would
                // need 8 both here and in read.
                buf.putInt(7)
                FfiConverterString.write(value.reason, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
