/*
 * Encodes a PageMessageKind as a 4-byte int equal to its ordinal plus one, so reordering constants
 * changes the wire values. A tag of 0 or one past the last constant throws on read.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePageMessageKind : FfiConverterRustBuffer<PageMessageKind> {
  override fun read(buf: ByteBuffer) = try {
    PageMessageKind.values()[buf.getInt() - 1]
  } catch (e: IndexOutOfBoundsException) {
    throw RuntimeException("invalid enum value, something is very wrong!!", e)
  }

  override fun allocationSize(value: PageMessageKind) = 4UL

  override fun write(
    value: PageMessageKind,
    buf: ByteBuffer,
  ) {
    buf.putInt(value.ordinal + 1)
  }
}
