/*
 * Serializes a SponsoredVerifiedPass as five fields in a fixed order: message bytes, cosignatures,
 * the identity string, the createsIdentity flag, and feeBonn as an unsigned 64-bit value. read,
 * write and allocationSize all walk the fields in that same order. Inserting or reordering a field
 * in only one of them would misread every field after it.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSponsoredVerifiedPass: FfiConverterRustBuffer<SponsoredVerifiedPass> {
    override fun read(buf: ByteBuffer): SponsoredVerifiedPass {
        // The constructor arguments are positional, so this sequence of reads must match the order
        // of the writes below.
        return SponsoredVerifiedPass(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceTypeSignerSignature.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    
                
                override fun allocationSize(value: SponsoredVerifiedPass): ULong = (
                    FfiConverterByteArray.allocationSize(value.`message`)
            + FfiConverterSequenceTypeSignerSignature.allocationSize(value.`cosignatures`)
            + FfiConverterString.allocationSize(value.`identity`)
            + FfiConverterBoolean.allocationSize(value.`createsIdentity`)
            + FfiConverterULong.allocationSize(value.`feeBonn`)
                )
    
    override fun write(value: SponsoredVerifiedPass, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`message`, buf)
        FfiConverterSequenceTypeSignerSignature.write(value.`cosignatures`, buf)
        FfiConverterString.write(value.`identity`, buf)
        FfiConverterBoolean.write(value.`createsIdentity`, buf)
        FfiConverterULong.write(value.`feeBonn`, buf)
    }
}
