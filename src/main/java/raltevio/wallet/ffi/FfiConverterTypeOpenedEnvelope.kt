/*
 * Serializes an OpenedEnvelope as its signing key followed by its dek, each handled by its own
 * converter. read, allocationSize and write all keep this key-then-dek order.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

object FfiConverterTypeOpenedEnvelope : FfiConverterRustBuffer<OpenedEnvelope> {
  override fun read(buf: ByteBuffer): OpenedEnvelope {
    return OpenedEnvelope(
      FfiConverterTypeSigningKey.read(buf),
      FfiConverterTypeDek.read(buf),
    )
  }

  override fun allocationSize(value: OpenedEnvelope): ULong =
    FfiConverterTypeSigningKey.allocationSize(value.`key`) + FfiConverterTypeDek.allocationSize(
      value.`dek`,
    )

  override fun write(
    value: OpenedEnvelope,
    buf: ByteBuffer,
  ) {
    FfiConverterTypeSigningKey.write(value.`key`, buf)
    FfiConverterTypeDek.write(value.`dek`, buf)
  }
}
