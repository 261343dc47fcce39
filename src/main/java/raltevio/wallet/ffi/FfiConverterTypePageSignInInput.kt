/*
 * Converts a PageSignInInput to and from a byte buffer as eleven optional strings followed by an
 * optional list of strings for resources, all in a fixed order without names or tags. Unlike
 * PageSignIn, no field here is required, so any field may be absent.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

object FfiConverterTypePageSignInInput : FfiConverterRustBuffer<PageSignInInput> {
  override fun read(buf: ByteBuffer): PageSignInInput {
    // The twelve reads must keep write's order, domain through requestId and then resources, since
    // fields are matched by position only. The last read uses the sequence converter, not the
    // string one.
    return PageSignInInput(
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalSequenceString.read(buf),
    )
  }

  /**
   * Adds up the sizes of the same twelve fields that write emits, each measured by the converter
   * that writes it. A change to one field's converter in write must be mirrored here.
   */
  override fun allocationSize(value: PageSignInInput): ULong =
    FfiConverterOptionalString.allocationSize(
      value.`domain`,
    ) + FfiConverterOptionalString.allocationSize(value.`address`) +
      FfiConverterOptionalString.allocationSize(
        value.`statement`,
      ) + FfiConverterOptionalString.allocationSize(value.`uri`) +
      FfiConverterOptionalString.allocationSize(
        value.`version`,
      ) + FfiConverterOptionalString.allocationSize(value.`chainId`) +
      FfiConverterOptionalString.allocationSize(
        value.`nonce`,
      ) + FfiConverterOptionalString.allocationSize(value.`issuedAt`) +
      FfiConverterOptionalString.allocationSize(
        value.`expirationTime`,
      ) + FfiConverterOptionalString.allocationSize(value.`notBefore`) +
      FfiConverterOptionalString.allocationSize(
        value.`requestId`,
      ) + FfiConverterOptionalSequenceString.allocationSize(value.`resources`)

  override fun write(
    value: PageSignInInput,
    buf: ByteBuffer,
  ) {
    // domain is written first and resources last; read consumes them in exactly this sequence.
    FfiConverterOptionalString.write(value.`domain`, buf)
    FfiConverterOptionalString.write(value.`address`, buf)
    FfiConverterOptionalString.write(value.`statement`, buf)
    FfiConverterOptionalString.write(value.`uri`, buf)
    FfiConverterOptionalString.write(value.`version`, buf)
    FfiConverterOptionalString.write(value.`chainId`, buf)
    FfiConverterOptionalString.write(value.`nonce`, buf)
    FfiConverterOptionalString.write(value.`issuedAt`, buf)
    FfiConverterOptionalString.write(value.`expirationTime`, buf)
    FfiConverterOptionalString.write(value.`notBefore`, buf)
    FfiConverterOptionalString.write(value.`requestId`, buf)
    FfiConverterOptionalSequenceString.write(value.`resources`, buf)
  }
}
