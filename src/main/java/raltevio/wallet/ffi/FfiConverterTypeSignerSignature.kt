/*
 * Converts a SignerSignature to and from a byte buffer as its signer string followed by its
 * signature bytes, each through its own converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSignerSignature: FfiConverterRustBuffer<SignerSignature> {
    /**
     * The string is read first and the byte array second, matching write. Swapping the order on
     * only one side misreads the buffer.
     */
    override fun read(buf: ByteBuffer): SignerSignature {
        return SignerSignature(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: SignerSignature): ULong {
        return (
            FfiConverterString.allocationSize(value.`signer`) +
            FfiConverterByteArray.allocationSize(value.`signature`)
        )
    }

    override fun write(value: SignerSignature, buf: ByteBuffer) {
        FfiConverterString.write(value.`signer`, buf)
        FfiConverterByteArray.write(value.`signature`, buf)
    }
}
