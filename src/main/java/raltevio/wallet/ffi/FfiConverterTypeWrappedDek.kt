/*
 * Converts a WrappedDek as its wrap string followed by a nested KdfParams record;
 * FfiConverterTypeKdfParams handles the nested part, and its bytes follow the string in the same
 * buffer.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWrappedDek: FfiConverterRustBuffer<WrappedDek> {
    override fun read(buf: ByteBuffer): WrappedDek {
        return WrappedDek(
            FfiConverterString.read(buf),
                FfiConverterTypeKdfParams.read(buf),
        )
    }

    override fun allocationSize(value: WrappedDek) = (
            FfiConverterString.allocationSize(value.`wrap`) +
            FfiConverterTypeKdfParams.allocationSize(value.`kdf`)
    )

    override fun write(value: WrappedDek, buf: ByteBuffer) {
            FfiConverterString.write(value.`wrap`, buf)
            FfiConverterTypeKdfParams.write(value.`kdf`, buf)
    }
}
