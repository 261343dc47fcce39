/*
 * Passes UByte values across the boundary as a single signed Byte, reinterpreting the same eight
 * bits in each direction.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    /**
     * The Int overload keeps only the low eight bits, so 300 lifts to 44 and -1 lifts to 255.
     */
    fun lift(value: Int): UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
