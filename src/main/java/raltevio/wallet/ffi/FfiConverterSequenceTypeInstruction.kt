/*
 * Encodes and decodes a list of Instruction as a 4-byte count followed by each element in list
 * order, each handled by the single-item Instruction converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeInstruction: FfiConverterRustBuffer<List<Instruction>> {
    override fun read(buf: ByteBuffer): List<Instruction> {
        val len = buf.getInt()
        return List<Instruction>(len) {
            FfiConverterTypeInstruction.read(buf)
        }
    }

    override fun allocationSize(value: List<Instruction>): ULong {
        val sizeForLength = 4UL
        // Items sized 10 and 6 bytes give a total of 4 + 10 + 6 = 20 bytes.
        val sizeForItems = value.map { FfiConverterTypeInstruction.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Instruction>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeInstruction.write(it, buf)
        }
    }
}
