/*
 * Serializes lists of AssetPrice with a 4-byte Int count prefix and each price encoded back to
 * back by FfiConverterTypeAssetPrice.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAssetPrice: FfiConverterRustBuffer<List<AssetPrice>> {
    override fun read(buf: ByteBuffer): List<AssetPrice> {
        val len = buf.int
        return List<AssetPrice>(len) {
            FfiConverterTypeAssetPrice.read(buf)
        }
    }

    override fun allocationSize(value: List<AssetPrice>): ULong {
        val sizeForLength = 4uL
        val sizeForItems = value.map { FfiConverterTypeAssetPrice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<AssetPrice>, buf: ByteBuffer) {
        // read uses this count to know how many prices to decode, so it must come before the
        // items.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAssetPrice.write(it, buf)
        }
    }
}
