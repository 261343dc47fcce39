/*
 * Serializes a SponsoredCancelRotation as its message bytes followed by its list of signer
 * signatures, and reads them back in that same order. allocationSize adds the sizes of the two
 * fields so a buffer can be sized before write.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSponsoredCancelRotation: FfiConverterRustBuffer<SponsoredCancelRotation> {
    override fun read(buf: ByteBuffer): SponsoredCancelRotation {
        // The constructor arguments are positional: message comes first and cosignatures second,
        // matching write.
        return SponsoredCancelRotation(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceTypeSignerSignature.read(buf),
        )
    }

    
                
                override fun allocationSize(value: SponsoredCancelRotation): ULong = (
                    FfiConverterByteArray.allocationSize(value.`message`)
            + FfiConverterSequenceTypeSignerSignature.allocationSize(value.`cosignatures`)
                )
    
    override fun write(value: SponsoredCancelRotation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterSequenceTypeSignerSignature.write(value.`cosignatures`, buf)
    }
}
