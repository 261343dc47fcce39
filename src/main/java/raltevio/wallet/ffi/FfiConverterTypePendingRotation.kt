/*
 * Encodes a PendingRotation as its target string, its effectiveAt Long and its RotationTier,
 * written and read back in that order. allocationSize sums the sizes of the three fields to size
 * the buffer.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePendingRotation: FfiConverterRustBuffer<PendingRotation> {
    override fun read(buf: ByteBuffer): PendingRotation {
        // This order must match write, because the buffer carries no field names.
        return PendingRotation(
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeRotationTier.read(buf),
        )
    }

    override fun allocationSize(value: PendingRotation) = (
            FfiConverterString.allocationSize(value.`target`) +
            FfiConverterLong.allocationSize(value.`effectiveAt`) +
            FfiConverterTypeRotationTier.allocationSize(value.`tier`)
    )

    override fun write(value: PendingRotation, buf: ByteBuffer) {
        FfiConverterString.write(value.`target`, buf)
        FfiConverterLong.write(value.`effectiveAt`, buf)
        FfiConverterTypeRotationTier.write(value.`tier`, buf)
    }
}
