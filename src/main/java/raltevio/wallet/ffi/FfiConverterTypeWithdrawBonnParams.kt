/*
 * Encodes WithdrawBonnParams for the native side as seven positional fields: five strings (payer,
 * authority, identity, destination, bonnMint), a ULong amount, and a final vaultProgramId string.
 * With six string fields, field order in read, allocationSize and write is the only thing that
 * keeps the values apart, so reordering one method alone would hand a destination where a payer is
 * expected, and nothing would raise an error.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWithdrawBonnParams: FfiConverterRustBuffer<WithdrawBonnParams> {
    override fun read(buf: ByteBuffer): WithdrawBonnParams {
        return WithdrawBonnParams(
            FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: WithdrawBonnParams) = (
            FfiConverterString.allocationSize(value.`payer`) +
            FfiConverterString.allocationSize(value.`authority`) +
            FfiConverterString.allocationSize(value.`identity`) +
            FfiConverterString.allocationSize(value.`destination`) +
            FfiConverterString.allocationSize(value.`bonnMint`) +
            FfiConverterULong.allocationSize(value.`amount`) +
            FfiConverterString.allocationSize(value.`vaultProgramId`)
    )

    override fun write(value: WithdrawBonnParams, buf: ByteBuffer) {
            FfiConverterString.write(value.`payer`, buf)
            FfiConverterString.write(value.`authority`, buf)
            FfiConverterString.write(value.`identity`, buf)
            FfiConverterString.write(value.`destination`, buf)
            FfiConverterString.write(value.`bonnMint`, buf)
            // amount is the only field that is not a string; it sits between bonnMint and
            // vaultProgramId in all three methods.
            FfiConverterULong.write(value.`amount`, buf)
            FfiConverterString.write(value.`vaultProgramId`, buf)
    }
}
