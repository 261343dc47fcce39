/*
 * Encodes TransactionException variants as a tagged union in a ByteBuffer: an Int tag from 1 to 8
 * picks the variant, and that variant's fields follow in order. write emits the tag and then the
 * fields, and read switches on the tag and reads the same fields back. allocationSize adds the 4
 * tag bytes to the field sizes so callers can size the buffer before writing. All three methods
 * must agree on every tag number and field order, so a change in one needs the same change in the
 * other two.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTransactionError : FfiConverterRustBuffer<TransactionException> {
    override fun read(buf: ByteBuffer): TransactionException {
        
            // The tag is read first, which moves the buffer past it, so the reads below start at
            // the variant's first field. A tag outside 1 to 8, including 0, matches no branch and
            // raises a RuntimeException instead of returning a value.
            return when(buf.getInt()) {
            1 -> TransactionException.InvalidAddress(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            2 -> TransactionException.InvalidBlockhash(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                )
            3 -> TransactionException.Compile(
                FfiConverterString.read(buf),
                )
            4 -> TransactionException.InvalidMessage(
                FfiConverterString.read(buf),
                )
            // Tag 5 is the only variant with a non-string field: a signer string followed by a
            // UInt length, read in the same order write puts them.
            5 -> TransactionException.WrongSignatureLength(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                )
            6 -> TransactionException.NotASigner(
                FfiConverterString.read(buf),
                )
            7 -> TransactionException.DuplicateSignature(
                FfiConverterString.read(buf),
                )
            8 -> TransactionException.InvalidSignature(
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Returns the byte count write will use for this value. For WrongSignatureLength, for example,
     * the total is 4 for the tag plus the size of the signer string plus the size of the UInt
     * length.
     */
    override fun allocationSize(value: TransactionException): ULong {
        return when(value) {
            is TransactionException.InvalidAddress -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`value`)
                + FfiConverterString.allocationSize(value.`reason`)
                )
            is TransactionException.InvalidBlockhash -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`value`)
                + FfiConverterString.allocationSize(value.`reason`)
                )
            is TransactionException.Compile -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
                )
            is TransactionException.InvalidMessage -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`reason`)
                )
            is TransactionException.WrongSignatureLength -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`signer`)
                + FfiConverterUInt.allocationSize(value.`length`)
                )
            is TransactionException.NotASigner -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`signer`)
                )
            is TransactionException.DuplicateSignature -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`signer`)
                )
            is TransactionException.InvalidSignature -> (
                // Size of the Int used to specify the enum type
                4UL
                + FfiConverterString.allocationSize(value.`signer`)
                )
        }
    }

    /**
     * Writes at the buffer's current position and advances it. The buffer needs at least
     * allocationSize(value) bytes remaining, otherwise putInt or a field writer throws
     * BufferOverflowException partway through.
     */
    override fun write(value: TransactionException, buf: ByteBuffer) {
        when(value) {
            is TransactionException.InvalidAddress -> {
                buf.putInt(1)
                // The bare Unit expressions do nothing to the output; only the putInt and write
                // calls change the buffer.
                Unit
                FfiConverterString.write(value.`value`, buf)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is TransactionException.InvalidBlockhash -> {
                buf.putInt(2)
                Unit
                FfiConverterString.write(value.`value`, buf)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is TransactionException.Compile -> {
                buf.putInt(3)
                Unit
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is TransactionException.InvalidMessage -> {
                buf.putInt(4)
                Unit
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is TransactionException.WrongSignatureLength -> {
                buf.putInt(5)
                Unit
                FfiConverterString.write(value.`signer`, buf)
                FfiConverterUInt.write(value.`length`, buf)
                Unit
            }
            is TransactionException.NotASigner -> {
                buf.putInt(6)
                Unit
                FfiConverterString.write(value.`signer`, buf)
                Unit
            }
            is TransactionException.DuplicateSignature -> {
                // Tags 6, 7 and 8 each carry just one signer string, so only the tag tells read
                // which of the three variants to build.
                buf.putInt(7)
                Unit
                FfiConverterString.write(value.`signer`, buf)
                Unit
            }
            is TransactionException.InvalidSignature -> {
                buf.putInt(8)
                Unit
                FfiConverterString.write(value.`signer`, buf)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }
}
