/*
 * Encodes an AddressInfo inside a buffer as its address string followed by its kind's 4-byte tag,
 * and decodes them in that same order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeAddressInfo: FfiConverterRustBuffer<AddressInfo> {
    override fun read(buf: ByteBuffer): AddressInfo {
        return AddressInfo(
            FfiConverterString.read(buf),
            FfiConverterTypeAddressKind.read(buf),
        )
    }

    override fun allocationSize(value: AddressInfo) = (
            FfiConverterString.allocationSize(value.`address`) +
            FfiConverterTypeAddressKind.allocationSize(value.`kind`)
    )

    override fun write(value: AddressInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.`address`, buf)
            FfiConverterTypeAddressKind.write(value.`kind`, buf)
    }
}
