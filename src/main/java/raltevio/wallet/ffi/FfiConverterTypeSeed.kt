/*
 * Passes a Seed across the boundary as a 64-bit handle. lower returns the value from
 * uniffiCloneHandle, lift wraps a handle in a new Seed, and the buffer form is those 8 bytes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeed: FfiConverter<Seed, Long> {
    override fun lower(value: Seed): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Seed {
        return Seed(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Seed {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Seed) = 8UL

    override fun write(value: Seed, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
