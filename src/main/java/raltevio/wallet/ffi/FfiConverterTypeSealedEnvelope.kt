/*
 * Converts a SealedEnvelope to and from a byte buffer as blob, wrap, kdf parameters and
 * envelopeVersion, in that order, passing each field to its own converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSealedEnvelope: FfiConverterRustBuffer<SealedEnvelope> {
    override fun read(buf: ByteBuffer): SealedEnvelope {
        // Fields are read by position, so this sequence must stay identical to write below. kdf is
        // decoded by FfiConverterTypeKdfParams, between the two strings and the version.
        return SealedEnvelope(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterTypeKdfParams.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: SealedEnvelope): ULong {
        return (
            FfiConverterString.allocationSize(value.`blob`) +
            FfiConverterString.allocationSize(value.`wrap`) +
            FfiConverterTypeKdfParams.allocationSize(value.`kdf`) +
            FfiConverterUInt.allocationSize(value.`envelopeVersion`)
        )
    }

    override fun write(value: SealedEnvelope, buf: ByteBuffer) {
        FfiConverterString.write(value.`blob`, buf)
        FfiConverterString.write(value.`wrap`, buf)
        FfiConverterTypeKdfParams.write(value.`kdf`, buf)
        FfiConverterUInt.write(value.`envelopeVersion`, buf)
    }
}
