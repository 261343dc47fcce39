/*
 * Converts a list of SignerSignature to and from the buffer as a 4-byte count and then each
 * element in order, each through the single-item converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSignerSignature: FfiConverterRustBuffer<List<SignerSignature>> {
    override fun read(buf: ByteBuffer): List<SignerSignature> {
        val len = buf.getInt()
        return List<SignerSignature>(len) {
            FfiConverterTypeSignerSignature.read(buf)
        }
    }

    override fun allocationSize(value: List<SignerSignature>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSignerSignature.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SignerSignature>, buf: ByteBuffer) {
        // The count goes first because read uses it to know how many elements follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSignerSignature.write(it, buf)
        }
    }
}
