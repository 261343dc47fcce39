/*
 * Converts a TransactionSize to and from a ByteBuffer as three UInt fields (wireSize, signers,
 * limit) followed by the Boolean fits. read, write and allocationSize walk these four fields in
 * the same order, which is the whole wire layout, and allocationSize sums their sizes so the
 * buffer can be sized first.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTransactionSize: FfiConverterRustBuffer<TransactionSize> {
    override fun read(buf: ByteBuffer): TransactionSize {
        return TransactionSize(
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: TransactionSize) = (
            FfiConverterUInt.allocationSize(value.wireSize) +
            FfiConverterUInt.allocationSize(value.signers) +
            FfiConverterUInt.allocationSize(value.limit) +
            FfiConverterBoolean.allocationSize(value.fits)
    )

    override fun write(value: TransactionSize, buf: ByteBuffer) {
        FfiConverterUInt.write(value.wireSize, buf)
        FfiConverterUInt.write(value.signers, buf)
        FfiConverterUInt.write(value.limit, buf)
        FfiConverterBoolean.write(value.fits, buf)
    }
}
