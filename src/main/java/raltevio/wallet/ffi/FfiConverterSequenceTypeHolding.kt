/*
 * Reads and writes lists of Holding as an Int count then each Holding's encoding; allocationSize
 * mirrors write by adding 4 count bytes to the sum of the item sizes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeHolding: FfiConverterRustBuffer<List<Holding>> {
    override fun read(buf: ByteBuffer): List<Holding> {
        val len = buf.int
        return List<Holding>(len) {
            // Each call moves the buffer past one Holding.
            FfiConverterTypeHolding.read(buf)
        }
    }

    override fun allocationSize(value: List<Holding>): ULong {
        val sizeForLength = 4uL
        val sizeForItems = value.map { FfiConverterTypeHolding.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Holding>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeHolding.write(it, buf)
        }
    }
}
