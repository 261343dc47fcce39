/*
 * Stores a RegistrationStart in a byte buffer as its request bytes, then its password
 * registration, in the same order for read and write.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeRegistrationStart: FfiConverterRustBuffer<RegistrationStart> {
  override fun read(buf: ByteBuffer): RegistrationStart {
      return RegistrationStart(
          FfiConverterByteArray.read(buf),
          FfiConverterTypePasswordRegistration.read(buf),
      )
  }

  /**
   * Sums both fields' sizes so a buffer big enough for write can be set aside first.
   */
  override fun allocationSize(value: RegistrationStart) = (
            FfiConverterByteArray.allocationSize(value.`request`)
            + FfiConverterTypePasswordRegistration.allocationSize(value.`registration`)
      )

  override fun write(value: RegistrationStart, buf: ByteBuffer) {
          FfiConverterByteArray.write(value.`request`, buf)
          FfiConverterTypePasswordRegistration.write(value.`registration`, buf)
  }
}
