/*
 * Moves a CurveSnapshot through a byte buffer as its eight fields laid end to end with no tag: the
 * mint string, five ULong amounts, the UShort fee and a CurveStage. read passes the values
 * positionally into the constructor, so read, write and allocationSize must keep the same order as
 * the constructor parameters.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeCurveSnapshot: FfiConverterRustBuffer<CurveSnapshot> {
    override fun read(buf: ByteBuffer): CurveSnapshot {
        return CurveSnapshot(
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterTypeCurveStage.read(buf),
        )
    }

    /**
     * The total is the sum of each field's own converter size; the stage adds the 4 bytes its
     * converter reports.
     */
    override fun allocationSize(value: CurveSnapshot) = (
            FfiConverterString.allocationSize(value.bonnMint)
            + FfiConverterULong.allocationSize(value.virtualSolLamports)
            + FfiConverterULong.allocationSize(value.realSolLamports)
            + FfiConverterULong.allocationSize(value.tokenReserves)
            + FfiConverterULong.allocationSize(value.initialTokenReserves)
            + FfiConverterULong.allocationSize(value.graduationLamports)
            + FfiConverterUShort.allocationSize(value.feeBps)
            + FfiConverterTypeCurveStage.allocationSize(value.stage)
    )

    /**
     * The five ULongs share one type, so writing them out of order would still decode, but into
     * the wrong fields.
     */
    override fun write(value: CurveSnapshot, buf: ByteBuffer) {
        FfiConverterString.write(value.bonnMint, buf)
        FfiConverterULong.write(value.virtualSolLamports, buf)
        FfiConverterULong.write(value.realSolLamports, buf)
        FfiConverterULong.write(value.tokenReserves, buf)
        FfiConverterULong.write(value.initialTokenReserves, buf)
        FfiConverterULong.write(value.graduationLamports, buf)
        FfiConverterUShort.write(value.feeBps, buf)
        FfiConverterTypeCurveStage.write(value.stage, buf)
    }
}
