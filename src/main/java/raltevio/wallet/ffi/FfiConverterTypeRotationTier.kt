/*
 * Maps a RotationTier to a 4-byte integer equal to its ordinal plus one, so the first constant is
 * 1. read subtracts one, and 0 or any out-of-range value raises RuntimeException.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeRotationTier: FfiConverterRustBuffer<RotationTier> {
    override fun read(buf: ByteBuffer) = try {
        RotationTier.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: RotationTier) = 4UL

    override fun write(value: RotationTier, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
