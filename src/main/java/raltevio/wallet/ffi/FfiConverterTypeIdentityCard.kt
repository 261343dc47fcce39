/*
 * Encodes an IdentityCard as authority, extra authorities, version and an optional pending
 * rotation, passing each field to its own converter. Read consumes the fields in exactly this
 * order, so write and read must stay in step, and allocationSize sums the same four field sizes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeIdentityCard: FfiConverterRustBuffer<IdentityCard> {
    override fun read(buf: ByteBuffer): IdentityCard {
        return IdentityCard(
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterUByte.read(buf),
            FfiConverterOptionalTypePendingRotation.read(buf),
        )
    }

    override fun allocationSize(value: IdentityCard) = (
            FfiConverterString.allocationSize(value.`authority`) +
            FfiConverterSequenceString.allocationSize(value.`extraAuthorities`) +
            FfiConverterUByte.allocationSize(value.`version`) +
            FfiConverterOptionalTypePendingRotation.allocationSize(value.`pending`)
    )

    override fun write(value: IdentityCard, buf: ByteBuffer) {
            FfiConverterString.write(value.`authority`, buf)
            FfiConverterSequenceString.write(value.`extraAuthorities`, buf)
            FfiConverterUByte.write(value.`version`, buf)
            // The optional pending rotation is encoded last, straight after the version byte.
            FfiConverterOptionalTypePendingRotation.write(value.`pending`, buf)
    }
}
