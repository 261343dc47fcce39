/*
 * Reads and writes a list of LookupTable in one layout: a 4-byte element count, then the elements
 * one after another, each through the single-item converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeLookupTable: FfiConverterRustBuffer<List<LookupTable>> {
    override fun read(buf: ByteBuffer): List<LookupTable> {
        val len = buf.getInt()
        // Each lambda call consumes one element from the buffer, so items come back in the order
        // they were written.
        return List<LookupTable>(len) {
            FfiConverterTypeLookupTable.read(buf)
        }
    }

    override fun allocationSize(value: List<LookupTable>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeLookupTable.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<LookupTable>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeLookupTable.write(it, buf)
        }
    }
}
