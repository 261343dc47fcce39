/*
 * Encodes a SolanaPayLink as its link string followed by its host string, and decodes the two in
 * that same order. allocationSize is just the sum of the two string sizes, with no tag or count of
 * its own.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSolanaPayLink: FfiConverterRustBuffer<SolanaPayLink> {
    override fun read(buf: ByteBuffer): SolanaPayLink {
        return SolanaPayLink(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    
                
                override fun allocationSize(value: SolanaPayLink): ULong = (
                    FfiConverterString.allocationSize(value.`link`)
            + FfiConverterString.allocationSize(value.`host`)
                )
    
    override fun write(value: SolanaPayLink, buf: ByteBuffer) {
        FfiConverterString.write(value.`link`, buf)
        FfiConverterString.write(value.`host`, buf)
    }
}
