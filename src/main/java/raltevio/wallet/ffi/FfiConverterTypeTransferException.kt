package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Same scheme as the transaction errors: an Int tag from 1 to 5, then that variant's fields.
 * Unknown tags throw.
 */
public object FfiConverterTypeTransferException : FfiConverterRustBuffer<TransferException> {
    override fun read(buf: ByteBuffer): TransferException {
        
            return when(buf.getInt()) {
            // what comes before reason, matching the order write uses.
            1 -> TransferException.BadAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> TransferException.NotATokenProgram(
                FfiConverterString.read(buf),
                )
            // EmptyMemo carries no fields, so only the tag is consumed. Reading anything more here
            // would shift every later value in the buffer.
            3 -> TransferException.EmptyMemo()
            4 -> TransferException.MemoTooLong(
                FfiConverterUInt.read(buf),
                )
            5 -> TransferException.Underivable(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Must match write per variant. EmptyMemo is just the 4-byte tag; MemoTooLong is the tag plus
     * its UInt length.
     */
    override fun allocationSize(value: TransferException): ULong {
        return when(value) {
            is TransferException.BadAddress -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`what`)
                + FfiConverterString.allocationSize(value.`reason`)
                )
            is TransferException.NotATokenProgram -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`program`)
                )
            is TransferException.EmptyMemo -> (
                // Size of the Int used to specify the enum type
                4UL
                )
            is TransferException.MemoTooLong -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterUInt.allocationSize(value.`length`)
                )
            is TransferException.Underivable -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
                )
        }
    }

    override fun write(value: TransferException, buf: ByteBuffer) {
        // Tags must mirror read. The let below forces every variant to be handled.
        when(value) {
            is TransferException.BadAddress -> {
                buf.putInt(1)
                Unit
                FfiConverterString.write(value.`what`, buf)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is TransferException.NotATokenProgram -> {
                buf.putInt(2)
                Unit
                FfiConverterString.write(value.`program`, buf)
                Unit
            }
            is TransferException.EmptyMemo -> {
                buf.putInt(3)
                Unit
            }
            is TransferException.MemoTooLong -> {
                buf.putInt(4)
                Unit
                FfiConverterUInt.write(value.`length`, buf)
                Unit
            }
            is TransferException.Underivable -> {
                buf.putInt(5)
                Unit
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
