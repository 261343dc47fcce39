/*
 * Converts a PageTransactionReview record to and from a ByteBuffer as twelve fields in one fixed
 * order: the message bytes, flags, the blockhash and fee payer strings, two string lists, program
 * calls, request actions and a priority fee. write emits each field through that field's type
 * converter, and read takes them back in the same order. allocationSize adds up the sizes of those
 * same fields so that a buffer can be sized before writing.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePageTransactionReview: FfiConverterRustBuffer<PageTransactionReview> {
    override fun read(buf: ByteBuffer): PageTransactionReview {
        // The arguments are positional, so each read must follow both the order that write uses
        // and the constructor's parameter order. Swapping two reads of the same type, such as the
        // two strings, would still compile but would exchange the field values.
        return PageTransactionReview(
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeProgramCall.read(buf),
            FfiConverterSequenceTypeRequestAction.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * This must cover exactly the fields that write emits. If a field were left out here, the
     * buffer would be too small for write.
     */
    override fun allocationSize(value: PageTransactionReview) = (
            FfiConverterByteArray.allocationSize(value.`message`) +
            FfiConverterBoolean.allocationSize(value.`legacy`) +
            FfiConverterString.allocationSize(value.`recentBlockhash`) +
            FfiConverterString.allocationSize(value.`feePayer`) +
            FfiConverterBoolean.allocationSize(value.`walletPaysFee`) +
            FfiConverterBoolean.allocationSize(value.`walletWritable`) +
            FfiConverterSequenceString.allocationSize(value.`cosigners`) +
            FfiConverterSequenceString.allocationSize(value.`awaiting`) +
            FfiConverterBoolean.allocationSize(value.`usesLookupTables`) +
            FfiConverterSequenceTypeProgramCall.allocationSize(value.`programs`) +
            FfiConverterSequenceTypeRequestAction.allocationSize(value.`actions`) +
            FfiConverterULong.allocationSize(value.`priorityFeeLamports`)
    )

    override fun write(value: PageTransactionReview, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterBoolean.write(value.`legacy`, buf)
        FfiConverterString.write(value.`recentBlockhash`, buf)
        FfiConverterString.write(value.`feePayer`, buf)
        FfiConverterBoolean.write(value.`walletPaysFee`, buf)
        FfiConverterBoolean.write(value.`walletWritable`, buf)
        FfiConverterSequenceString.write(value.`cosigners`, buf)
        FfiConverterSequenceString.write(value.`awaiting`, buf)
        FfiConverterBoolean.write(value.`usesLookupTables`, buf)
        FfiConverterSequenceTypeProgramCall.write(value.`programs`, buf)
        FfiConverterSequenceTypeRequestAction.write(value.`actions`, buf)
        FfiConverterULong.write(value.`priorityFeeLamports`, buf)
    }
}
