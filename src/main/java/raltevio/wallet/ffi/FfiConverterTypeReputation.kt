/*
 * Stores a Reputation in a byte buffer as score, last tick epoch and version, in that order, each
 * through the converter for its type.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeReputation: FfiConverterRustBuffer<Reputation> {
  override fun read(buf: ByteBuffer): Reputation {
      return Reputation(
          FfiConverterInt.read(buf),
          FfiConverterULong.read(buf),
          FfiConverterUByte.read(buf),
      )
  }

  /**
   * Covers the same three fields as write, so the buffer sized from it holds what write puts in.
   */
  override fun allocationSize(value: Reputation) = (
            FfiConverterInt.allocationSize(value.`score`)
            + FfiConverterULong.allocationSize(value.`lastTickEpoch`)
            + FfiConverterUByte.allocationSize(value.`version`)
      )

  override fun write(value: Reputation, buf: ByteBuffer) {
          FfiConverterInt.write(value.`score`, buf)
          FfiConverterULong.write(value.`lastTickEpoch`, buf)
          FfiConverterUByte.write(value.`version`, buf)
  }
}
