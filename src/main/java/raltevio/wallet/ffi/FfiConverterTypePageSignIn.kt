/*
 * Converts a PageSignIn to and from a byte buffer as three required strings (text, domain and
 * address) followed by five optional strings. The fields carry no names or tags, so position alone
 * identifies each.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

object FfiConverterTypePageSignIn : FfiConverterRustBuffer<PageSignIn> {
  override fun read(buf: ByteBuffer): PageSignIn {
    // Arguments are passed positionally in the same order that write emits them; swapping two
    // string reads would still compile but would mismatch the fields.
    return PageSignIn(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
    )
  }

  /**
   * Sums the same eight fields that write emits, each measured by the converter that writes it.
   */
  override fun allocationSize(value: PageSignIn): ULong =
    FfiConverterString.allocationSize(value.`text`) + FfiConverterString.allocationSize(
      value.`domain`,
    ) +
      FfiConverterString.allocationSize(value.`address`) + FfiConverterOptionalString.allocationSize(
      value.`statement`,
    ) + FfiConverterOptionalString.allocationSize(value.`uri`) +
      FfiConverterOptionalString.allocationSize(value.`nonce`) + FfiConverterOptionalString.allocationSize(
      value.`issuedAt`,
    ) + FfiConverterOptionalString.allocationSize(value.`expirationTime`)

  override fun write(
    value: PageSignIn,
    buf: ByteBuffer,
  ) {
    // text, domain and address must come first, in this order, because read takes its first three
    // plain strings from the front of the buffer.
    FfiConverterString.write(value.`text`, buf)
    FfiConverterString.write(value.`domain`, buf)
    FfiConverterString.write(value.`address`, buf)
    FfiConverterOptionalString.write(value.`statement`, buf)
    FfiConverterOptionalString.write(value.`uri`, buf)
    FfiConverterOptionalString.write(value.`nonce`, buf)
    FfiConverterOptionalString.write(value.`issuedAt`, buf)
    FfiConverterOptionalString.write(value.`expirationTime`, buf)
  }
}
