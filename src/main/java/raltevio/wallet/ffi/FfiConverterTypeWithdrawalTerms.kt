/*
 * Converts WithdrawalTerms as two consecutive ULong values, minimum first and fee second; read
 * builds the object in that same order, so changing the order means changing both read and write.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeWithdrawalTerms: FfiConverterRustBuffer<WithdrawalTerms> {
    override fun read(buf: ByteBuffer): WithdrawalTerms {
        return WithdrawalTerms(
            FfiConverterULong.read(buf),
                FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: WithdrawalTerms) = (
            FfiConverterULong.allocationSize(value.`minimum`) +
            FfiConverterULong.allocationSize(value.`fee`)
    )

    override fun write(value: WithdrawalTerms, buf: ByteBuffer) {
            FfiConverterULong.write(value.`minimum`, buf)
            FfiConverterULong.write(value.`fee`, buf)
    }
}
