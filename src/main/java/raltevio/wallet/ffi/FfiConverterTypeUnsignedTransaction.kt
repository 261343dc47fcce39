/*
 * Converts an UnsignedTransaction to and from a ByteBuffer as two strings (payer and recent
 * blockhash) followed by a sequence of instructions and a sequence of lookup tables, each handled
 * by its own converter. The two sequences come after the fixed string fields. read, write and
 * allocationSize must all keep this same order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeUnsignedTransaction: FfiConverterRustBuffer<UnsignedTransaction> {
    override fun read(buf: ByteBuffer): UnsignedTransaction {
        return UnsignedTransaction(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeInstruction.read(buf),
            FfiConverterSequenceTypeLookupTable.read(buf),
        )
    }

    override fun allocationSize(value: UnsignedTransaction) = (
            FfiConverterString.allocationSize(value.payer) +
            FfiConverterString.allocationSize(value.recentBlockhash) +
            FfiConverterSequenceTypeInstruction.allocationSize(value.instructions) +
            FfiConverterSequenceTypeLookupTable.allocationSize(value.lookupTables)
    )

    override fun write(value: UnsignedTransaction, buf: ByteBuffer) {
        FfiConverterString.write(value.payer, buf)
        FfiConverterString.write(value.recentBlockhash, buf)
        FfiConverterSequenceTypeInstruction.write(value.instructions, buf)
        FfiConverterSequenceTypeLookupTable.write(value.lookupTables, buf)
    }
}
