/*
 * Encodes KdfParams as three strings (alg, salt and info) followed by a UInt version. Read takes
 * them back positionally in that order, and allocationSize sums the four encoded sizes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeKdfParams: FfiConverterRustBuffer<KdfParams> {
    override fun read(buf: ByteBuffer): KdfParams {
        return KdfParams(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: KdfParams) = (
            FfiConverterString.allocationSize(value.`alg`) +
            FfiConverterString.allocationSize(value.`salt`) +
            FfiConverterString.allocationSize(value.`info`) +
            FfiConverterUInt.allocationSize(value.`version`)
    )

    override fun write(value: KdfParams, buf: ByteBuffer) {
            FfiConverterString.write(value.`alg`, buf)
            // Alg, salt and info are all strings, so reordering these writes would still decode
            // but would put each value into the wrong field.
            FfiConverterString.write(value.`salt`, buf)
            FfiConverterString.write(value.`info`, buf)
            FfiConverterUInt.write(value.`version`, buf)
    }
}
