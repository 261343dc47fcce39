/*
 * Turns a Portfolio into bytes in a buffer and back, one field at a time, each field through the
 * converter for its type.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePortfolio: FfiConverterRustBuffer<Portfolio> {
  override fun read(buf: ByteBuffer): Portfolio {
      // Arguments are read in the order write put them (holdings, total, priced, unpriced), since
      // the bytes carry no field names.
      return Portfolio(
          FfiConverterSequenceTypeValuedHolding.read(buf),
          FfiConverterDouble.read(buf),
          FfiConverterUInt.read(buf),
          FfiConverterUInt.read(buf),
      )
  }

  /**
   * Sums each field's size so a buffer can be sized before write runs, and it must cover the same
   * four fields.
   */
  override fun allocationSize(value: Portfolio) = (
            FfiConverterSequenceTypeValuedHolding.allocationSize(value.`holdings`)
            + FfiConverterDouble.allocationSize(value.`total`)
            + FfiConverterUInt.allocationSize(value.`priced`)
            + FfiConverterUInt.allocationSize(value.`unpriced`)
      )

  override fun write(value: Portfolio, buf: ByteBuffer) {
          FfiConverterSequenceTypeValuedHolding.write(value.`holdings`, buf)
          FfiConverterDouble.write(value.`total`, buf)
          FfiConverterUInt.write(value.`priced`, buf)
          FfiConverterUInt.write(value.`unpriced`, buf)
  }
}
