/*
 * Encodes and decodes a list of ValuedHolding as a 4-byte count plus each element in list order,
 * each via the single-item converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeValuedHolding: FfiConverterRustBuffer<List<ValuedHolding>> {
    override fun read(buf: ByteBuffer): List<ValuedHolding> {
        val len = buf.getInt()
        return List<ValuedHolding>(len) {
            FfiConverterTypeValuedHolding.read(buf)
        }
    }

    override fun allocationSize(value: List<ValuedHolding>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeValuedHolding.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ValuedHolding>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Items follow back to back with no separators or per-item lengths, in the order read
        // expects.
        value.forEach {
            FfiConverterTypeValuedHolding.write(it, buf)
        }
    }
}
