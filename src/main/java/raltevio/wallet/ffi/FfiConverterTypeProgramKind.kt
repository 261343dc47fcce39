/*
 * Stores each ProgramKind as its ordinal plus one, so the first constant is written as 1.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeProgramKind: FfiConverterRustBuffer<ProgramKind> {
    override fun read(buf: ByteBuffer) = try {
        // An int of 0, or one past the last constant, fails this lookup.
        ProgramKind.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ProgramKind) = 4UL

    override fun write(value: ProgramKind, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
