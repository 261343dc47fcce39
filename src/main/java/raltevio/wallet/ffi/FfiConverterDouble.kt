/*
 * Passes a Double across the native boundary unchanged, and reads or writes it inside a buffer as
 * 8 bytes in that buffer's byte order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double): Double {
        return value
    }

    override fun read(buf: ByteBuffer): Double {
        return lift(buf.getDouble())
    }

    override fun lower(value: Double): Double {
        return value
    }

    /**
     * The size is fixed at 8 for every value, NaN and infinities included.
     */
    override fun allocationSize(value: Double) = 8UL

    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(lower(value))
    }
}
