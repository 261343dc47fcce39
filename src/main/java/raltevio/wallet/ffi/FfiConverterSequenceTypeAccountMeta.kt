/*
 * Converts lists of AccountMeta to and from a buffer as an Int element count followed by that many
 * AccountMeta encodings, read back in the order they were written.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAccountMeta: FfiConverterRustBuffer<List<AccountMeta>> {
    override fun read(buf: ByteBuffer): List<AccountMeta> {
        // A negative count makes List throw instead of reading any items.
        val len = buf.int
        return List<AccountMeta>(len) {
            FfiConverterTypeAccountMeta.read(buf)
        }
    }

    override fun allocationSize(value: List<AccountMeta>): ULong {
        val sizeForLength = 4uL
        val sizeForItems = value.map { FfiConverterTypeAccountMeta.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AccountMeta>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAccountMeta.write(it, buf)
        }
    }
}
