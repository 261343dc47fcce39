/*
 * Passes a SigningKey as a 64-bit handle in the same way. lower returns uniffiCloneHandle's value,
 * lift and read wrap a handle in a new SigningKey, and write puts 8 bytes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSigningKey: FfiConverter<SigningKey, Long> {
    override fun lower(value: SigningKey): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SigningKey {
        return SigningKey(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): SigningKey {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: SigningKey) = 8UL

    override fun write(value: SigningKey, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
