/*
 * Encodes an Instruction as program id, a list of account metas and raw data bytes, each through
 * its own converter. Read rebuilds the value positionally in that order, and allocationSize totals
 * the three field sizes.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeInstruction: FfiConverterRustBuffer<Instruction> {
    override fun read(buf: ByteBuffer): Instruction {
        return Instruction(
            FfiConverterString.read(buf),
            FfiConverterSequenceTypeAccountMeta.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Instruction) = (
            FfiConverterString.allocationSize(value.`programId`) +
            FfiConverterSequenceTypeAccountMeta.allocationSize(value.`accounts`) +
            FfiConverterByteArray.allocationSize(value.`data`)
    )

    override fun write(value: Instruction, buf: ByteBuffer) {
            FfiConverterString.write(value.`programId`, buf)
            // Each field's bytes follow straight after the previous field's, so this order must
            // match read.
            FfiConverterSequenceTypeAccountMeta.write(value.`accounts`, buf)
            FfiConverterByteArray.write(value.`data`, buf)
    }
}
