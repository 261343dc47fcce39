/*
 * Encodes a list of RequestAction as a 4-byte count followed by its elements in order, each read
 * or written by the single-item converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeRequestAction: FfiConverterRustBuffer<List<RequestAction>> {
    override fun read(buf: ByteBuffer): List<RequestAction> {
        val len = buf.getInt()
        // A negative count makes the List constructor throw IllegalArgumentException before any
        // element is read.
        return List<RequestAction>(len) {
            FfiConverterTypeRequestAction.read(buf)
        }
    }

    override fun allocationSize(value: List<RequestAction>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeRequestAction.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<RequestAction>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeRequestAction.write(it, buf)
        }
    }
}
