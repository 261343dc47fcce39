/*
 * Serializes a list of SigningKey as a 4-byte count followed by each element in order, each
 * handled by the single-item SigningKey converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeSigningKey: FfiConverterRustBuffer<List<SigningKey>> {
    override fun read(buf: ByteBuffer): List<SigningKey> {
        val len = buf.getInt()
        return List<SigningKey>(len) {
            FfiConverterTypeSigningKey.read(buf)
        }
    }

    override fun allocationSize(value: List<SigningKey>): ULong {
        val sizeForLength = 4UL
        // Sizes are summed as ULong to match the return type, so a single 8-byte item gives 4 + 8
        // = 12.
        val sizeForItems = value.map { FfiConverterTypeSigningKey.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SigningKey>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSigningKey.write(it, buf)
        }
    }
}
