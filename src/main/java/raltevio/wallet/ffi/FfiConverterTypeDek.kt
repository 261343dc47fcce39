/*
 * Passes a Dek as an 8-byte Long handle. lower and write send the value returned by
 * uniffiCloneHandle, while lift and read wrap a received Long in a new Dek.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeDek: FfiConverter<Dek, Long> {
    override fun lower(value: Dek): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): Dek {
        return Dek(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): Dek {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: Dek) = 8UL

    override fun write(value: Dek, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
