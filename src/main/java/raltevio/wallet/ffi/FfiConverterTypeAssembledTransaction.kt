/*
 * Encodes an AssembledTransaction inside a buffer as its length-prefixed transaction bytes
 * followed by the list of missing signers, and decodes them in that order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeAssembledTransaction: FfiConverterRustBuffer<AssembledTransaction> {
    override fun read(buf: ByteBuffer): AssembledTransaction {
        return AssembledTransaction(
            FfiConverterByteArray.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: AssembledTransaction) = (
            FfiConverterByteArray.allocationSize(value.`transaction`) +
            FfiConverterSequenceString.allocationSize(value.`missingSigners`)
    )

    override fun write(value: AssembledTransaction, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.`transaction`, buf)
            FfiConverterSequenceString.write(value.`missingSigners`, buf)
    }
}
