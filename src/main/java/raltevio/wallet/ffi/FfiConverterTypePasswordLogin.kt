/*
 * Moves a PasswordLogin across the boundary as a 64-bit handle. lower takes a cloned handle, lift
 * wraps a handle in a new object, and read and write carry it as eight bytes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePasswordLogin: FfiConverter<PasswordLogin, Long> {
    override fun lower(value: PasswordLogin): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): PasswordLogin {
        return PasswordLogin(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): PasswordLogin {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: PasswordLogin) = 8UL

    override fun write(value: PasswordLogin, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
