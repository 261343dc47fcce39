/*
 * Converts a ReviewedTransactionRequest to and from a byte buffer by passing each field to its own
 * converter. read, allocationSize and write all handle the same eleven fields in the same order.
 * The buffer holds no field names or tags, so a value's position is the only thing that identifies
 * it.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeReviewedTransactionRequest: FfiConverterRustBuffer<ReviewedTransactionRequest> {
    override fun read(buf: ByteBuffer): ReviewedTransactionRequest {
        // Arguments are positional: each read takes the next bytes from buf, so this order must
        // match write below and the constructor's parameter order.
        return ReviewedTransactionRequest(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeProgramCall.read(buf),
            FfiConverterSequenceTypeRequestAction.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: ReviewedTransactionRequest): ULong {
        // This is the number of bytes write will emit, the sum of each field's own size, so the
        // caller can size the buffer before writing.
        return (
            FfiConverterByteArray.allocationSize(value.`message`) +
            FfiConverterString.allocationSize(value.`recentBlockhash`) +
            FfiConverterBoolean.allocationSize(value.`blockhashReplaced`) +
            FfiConverterString.allocationSize(value.`feePayer`) +
            FfiConverterBoolean.allocationSize(value.`walletPaysFee`) +
            FfiConverterBoolean.allocationSize(value.`walletWritable`) +
            FfiConverterSequenceString.allocationSize(value.`cosigners`) +
            FfiConverterBoolean.allocationSize(value.`usesLookupTables`) +
            FfiConverterSequenceTypeProgramCall.allocationSize(value.`programs`) +
            FfiConverterSequenceTypeRequestAction.allocationSize(value.`actions`) +
            FfiConverterULong.allocationSize(value.`priorityFeeLamports`)
        )
    }

    override fun write(value: ReviewedTransactionRequest, buf: ByteBuffer) {
        // Adding, removing or reordering a field here needs the same change in read and
        // allocationSize, or every later field decodes from the wrong offset.
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterString.write(value.`recentBlockhash`, buf)
        FfiConverterBoolean.write(value.`blockhashReplaced`, buf)
        FfiConverterString.write(value.`feePayer`, buf)
        FfiConverterBoolean.write(value.`walletPaysFee`, buf)
        FfiConverterBoolean.write(value.`walletWritable`, buf)
        FfiConverterSequenceString.write(value.`cosigners`, buf)
        FfiConverterBoolean.write(value.`usesLookupTables`, buf)
        FfiConverterSequenceTypeProgramCall.write(value.`programs`, buf)
        FfiConverterSequenceTypeRequestAction.write(value.`actions`, buf)
        FfiConverterULong.write(value.`priorityFeeLamports`, buf)
    }
}
