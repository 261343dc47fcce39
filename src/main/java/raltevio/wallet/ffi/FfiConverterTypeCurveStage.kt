/*
 * Encodes a CurveStage as a 4-byte Int equal to its ordinal plus one, so the first stage goes out
 * as 1.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeCurveStage: FfiConverterRustBuffer<CurveStage> {
    override fun read(buf: ByteBuffer) = try {
        // A received 0, or a value past the last stage, indexes outside values() and becomes a
        // RuntimeException.
        CurveStage.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CurveStage) = 4UL

    override fun write(value: CurveStage, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
