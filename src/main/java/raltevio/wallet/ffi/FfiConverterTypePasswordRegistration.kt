/*
 * Moves a PasswordRegistration across the boundary as a Long handle. lower hands out a handle from
 * uniffiCloneHandle, and lift builds a new object around a handle. Buffer reads and writes store
 * the handle as eight bytes, which matches allocationSize.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePasswordRegistration: FfiConverter<PasswordRegistration, Long> {
    override fun lower(value: PasswordRegistration): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): PasswordRegistration {
        return PasswordRegistration(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): PasswordRegistration {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: PasswordRegistration) = 8UL

    override fun write(value: PasswordRegistration, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
