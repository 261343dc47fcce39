/*
 * Converts a MintInfo to and from a byte buffer as its decimals byte followed by its supply, read
 * and written in that order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeMintInfo: FfiConverterRustBuffer<MintInfo> {
    override fun read(buf: ByteBuffer): MintInfo {
        return MintInfo(
            FfiConverterUByte.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The total is the two fields' sizes added, matching exactly what write puts into the buffer.
     */
    override fun allocationSize(value: MintInfo): ULong {
        return (
            FfiConverterUByte.allocationSize(value.decimals) +
            FfiConverterULong.allocationSize(value.supply)
        )
    }

    override fun write(value: MintInfo, buf: ByteBuffer) {
        FfiConverterUByte.write(value.decimals, buf)
        FfiConverterULong.write(value.supply, buf)
    }
}
