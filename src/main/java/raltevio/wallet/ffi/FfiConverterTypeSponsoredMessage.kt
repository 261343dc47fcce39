/*
 * Reads and writes a SponsoredMessage as its message bytes followed by its cosignatures list. read
 * consumes the fields in the order write emits them, and allocationSize is the sum of the two
 * field sizes, with no tag added.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSponsoredMessage: FfiConverterRustBuffer<SponsoredMessage> {
    override fun read(buf: ByteBuffer): SponsoredMessage {
        return SponsoredMessage(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceTypeSignerSignature.read(buf),
        )
    }

    
                
                override fun allocationSize(value: SponsoredMessage): ULong = (
                    FfiConverterByteArray.allocationSize(value.`message`)
            + FfiConverterSequenceTypeSignerSignature.allocationSize(value.`cosignatures`)
                )
    
    override fun write(value: SponsoredMessage, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterSequenceTypeSignerSignature.write(value.`cosignatures`, buf)
    }
}
