/*
 * Moves a list of ProgramCall through the buffer as a 4-byte count and then each element in order,
 * using the single-item ProgramCall converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeProgramCall: FfiConverterRustBuffer<List<ProgramCall>> {
    override fun read(buf: ByteBuffer): List<ProgramCall> {
        val len = buf.getInt()
        return List<ProgramCall>(len) {
            FfiConverterTypeProgramCall.read(buf)
        }
    }

    override fun allocationSize(value: List<ProgramCall>): ULong {
        // An empty list still costs 4 bytes for the count alone, and it reads back as an empty
        // list.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeProgramCall.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ProgramCall>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeProgramCall.write(it, buf)
        }
    }
}
