/*
 * Stores a RegistrationFinish in a byte buffer as its upload bytes, then its export key, each
 * through its own converter.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeRegistrationFinish: FfiConverterRustBuffer<RegistrationFinish> {
  override fun read(buf: ByteBuffer): RegistrationFinish {
      return RegistrationFinish(
          FfiConverterByteArray.read(buf),
          FfiConverterTypeExportKey.read(buf),
      )
  }

  /**
   * Adds the byte array's size to the export key's size to match exactly what write puts in.
   */
  override fun allocationSize(value: RegistrationFinish) = (
            FfiConverterByteArray.allocationSize(value.`upload`)
            + FfiConverterTypeExportKey.allocationSize(value.`exportKey`)
      )

  override fun write(value: RegistrationFinish, buf: ByteBuffer) {
          FfiConverterByteArray.write(value.`upload`, buf)
          FfiConverterTypeExportKey.write(value.`exportKey`, buf)
  }
}
