/*
 * Stores a ProgramCall in a byte buffer as its program id string, then its kind, and reads it back
 * the same way.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypeProgramCall: FfiConverterRustBuffer<ProgramCall> {
  override fun read(buf: ByteBuffer): ProgramCall {
      // The string must be read before the kind because write puts it first, and swapping them
      // would misread the bytes.
      return ProgramCall(
          FfiConverterString.read(buf),
          FfiConverterTypeProgramKind.read(buf),
      )
  }

  override fun allocationSize(value: ProgramCall) = (
            FfiConverterString.allocationSize(value.`programId`)
            + FfiConverterTypeProgramKind.allocationSize(value.`kind`)
      )

  override fun write(value: ProgramCall, buf: ByteBuffer) {
          FfiConverterString.write(value.`programId`, buf)
          FfiConverterTypeProgramKind.write(value.`kind`, buf)
  }
}
