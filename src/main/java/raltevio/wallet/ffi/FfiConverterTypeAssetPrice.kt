/*
 * Encodes an AssetPrice inside a buffer as its asset string followed by the unit price's 8 bytes,
 * and decodes them in that order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeAssetPrice: FfiConverterRustBuffer<AssetPrice> {
    override fun read(buf: ByteBuffer): AssetPrice {
        return AssetPrice(
            FfiConverterString.read(buf),
            FfiConverterDouble.read(buf),
        )
    }

    override fun allocationSize(value: AssetPrice) = (
            FfiConverterString.allocationSize(value.`asset`) +
            FfiConverterDouble.allocationSize(value.`unitPrice`)
    )

    override fun write(value: AssetPrice, buf: ByteBuffer) {
            FfiConverterString.write(value.`asset`, buf)
            FfiConverterDouble.write(value.`unitPrice`, buf)
    }
}
