/*
 * Converts PageException values to and from a byte buffer as a 4-byte tag from 1 to 21 that
 * selects the variant, followed by that variant's fields in a fixed order. read, allocationSize
 * and write each hold their own copy of the tag table and field order. Adding, removing or
 * reordering a variant therefore means changing all three together, or bytes written by one side
 * will decode as a different variant. Variants with no fields are written as the tag alone.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

public object FfiConverterTypePageException : FfiConverterRustBuffer<PageException> {
  /**
   * Reads the tag first, then the listed fields in the order given, and passes them positionally
   * to the variant's constructor. The tag is consumed before the match, so a bad tag still
   * advances the buffer by 4 bytes. getInt throws BufferUnderflowException if fewer than 4 bytes
   * remain.
   */
  override fun read(buf: ByteBuffer): PageException =
    when (buf.getInt()) {
      // Tag 1 carries two strings; write emits what and then reason, and reading in that same
      // order is what pairs them back up.
      1 -> PageException.BadAddress(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
      )
      2 -> PageException.NotATransaction(
        FfiConverterString.read(buf),
      )
      3 -> PageException.NotForThisWallet()
      4 -> PageException.AlreadySigned()
      5 -> PageException.BadSignature(
        FfiConverterString.read(buf),
      )
      6 -> PageException.NotWhatWasShown()
      7 -> PageException.WrongSignature()
      8 -> PageException.SignInWrongSite(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
      )
      9 -> PageException.SignInWrongAccount()
      10 -> PageException.SignInWrongUri()
      11 -> PageException.SignInWrongChain(
        FfiConverterString.read(buf),
      )
      12 -> PageException.SignInUnsupportedVersion(
        FfiConverterString.read(buf),
      )
      13 -> PageException.SignInBadField(
        FfiConverterString.read(buf),
      )
      14 -> PageException.BadComputeBudget()
      // Two ULongs, which write emits as lamports and then cap; swapping these reads would
      // silently swap the fee and its cap rather than fail.
      15 -> PageException.PriorityFeeTooHigh(
        FfiConverterULong.read(buf),
        FfiConverterULong.read(buf),
      )
      16 -> PageException.GivesAwayTheWallet()
      17 -> PageException.DurableNonce()
      18 -> PageException.MessageIsATransaction()
      19 -> PageException.MessageIsAnEnvelope()
      20 -> PageException.MessageIsTheAppsOwn()
      // Any tag outside 1 to 21, including 0 or a negative value, falls to the else branch below
      // and throws RuntimeException rather than returning a default.
      21 -> PageException.MessageUnsupported()
      else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

  /**
   * Returns 4 bytes for the tag plus the size each field's converter reports. For example,
   * NotForThisWallet is 4, and SignInWrongSite is 4 plus the sizes of asked and page. The fields
   * summed for each variant are the same ones write emits for it.
   */
  override fun allocationSize(value: PageException): ULong =
    when (value) {
      is PageException.BadAddress -> (
        4UL
          + FfiConverterString.allocationSize(value.`what`)
          + FfiConverterString.allocationSize(value.`reason`)
      )
      is PageException.NotATransaction -> (
        4UL
          + FfiConverterString.allocationSize(value.`reason`)
      )
      is PageException.NotForThisWallet -> 4UL
      is PageException.AlreadySigned -> 4UL
      is PageException.BadSignature -> (
        4UL
          + FfiConverterString.allocationSize(value.`signer`)
      )
      is PageException.NotWhatWasShown -> 4UL
      is PageException.WrongSignature -> 4UL
      is PageException.SignInWrongSite -> (
        4UL
          + FfiConverterString.allocationSize(value.`asked`)
          + FfiConverterString.allocationSize(value.`page`)
      )
      is PageException.SignInWrongAccount -> 4UL
      is PageException.SignInWrongUri -> 4UL
      is PageException.SignInWrongChain -> (
        4UL
          + FfiConverterString.allocationSize(value.`chain`)
      )
      is PageException.SignInUnsupportedVersion -> (
        4UL
          + FfiConverterString.allocationSize(value.`version`)
      )
      is PageException.SignInBadField -> (
        4UL
          + FfiConverterString.allocationSize(value.`field`)
      )
      is PageException.BadComputeBudget -> 4UL
      is PageException.PriorityFeeTooHigh -> (
        4UL
          + FfiConverterULong.allocationSize(value.`lamports`)
          + FfiConverterULong.allocationSize(value.`cap`)
      )
      is PageException.GivesAwayTheWallet -> 4UL
      is PageException.DurableNonce -> 4UL
      is PageException.MessageIsATransaction -> 4UL
      is PageException.MessageIsAnEnvelope -> 4UL
      is PageException.MessageIsTheAppsOwn -> 4UL
      is PageException.MessageUnsupported -> 4UL
    }

  override fun write(
    value: PageException,
    buf: ByteBuffer,
  ) {
    // Each branch writes the same tag that read expects, then the fields in read's order; the
    // trailing Unit only ends the block and has no effect.
    when (value) {
      is PageException.BadAddress -> {
        buf.putInt(1)
        FfiConverterString.write(value.`what`, buf)
        FfiConverterString.write(value.`reason`, buf)
        Unit
      }
      is PageException.NotATransaction -> {
        buf.putInt(2)
        FfiConverterString.write(value.`reason`, buf)
        Unit
      }
      is PageException.NotForThisWallet -> {
        buf.putInt(3)
        Unit
      }
      is PageException.AlreadySigned -> {
        buf.putInt(4)
        Unit
      }
      is PageException.BadSignature -> {
        buf.putInt(5)
        FfiConverterString.write(value.`signer`, buf)
        Unit
      }
      is PageException.NotWhatWasShown -> {
        buf.putInt(6)
        Unit
      }
      is PageException.WrongSignature -> {
        buf.putInt(7)
        Unit
      }
      is PageException.SignInWrongSite -> {
        buf.putInt(8)
        FfiConverterString.write(value.`asked`, buf)
        FfiConverterString.write(value.`page`, buf)
        Unit
      }
      is PageException.SignInWrongAccount -> {
        buf.putInt(9)
        Unit
      }
      is PageException.SignInWrongUri -> {
        buf.putInt(10)
        Unit
      }
      is PageException.SignInWrongChain -> {
        buf.putInt(11)
        FfiConverterString.write(value.`chain`, buf)
        Unit
      }
      is PageException.SignInUnsupportedVersion -> {
        buf.putInt(12)
        FfiConverterString.write(value.`version`, buf)
        Unit
      }
      is PageException.SignInBadField -> {
        buf.putInt(13)
        FfiConverterString.write(value.`field`, buf)
        Unit
      }
      is PageException.BadComputeBudget -> {
        buf.putInt(14)
        Unit
      }
      is PageException.PriorityFeeTooHigh -> {
        // Tag 15 writes lamports before cap, matching the two ULong reads under tag 15 in read.
        buf.putInt(15)
        FfiConverterULong.write(value.`lamports`, buf)
        FfiConverterULong.write(value.`cap`, buf)
        Unit
      }
      is PageException.GivesAwayTheWallet -> {
        buf.putInt(16)
        Unit
      }
      is PageException.DurableNonce -> {
        buf.putInt(17)
        Unit
      }
      is PageException.MessageIsATransaction -> {
        buf.putInt(18)
        Unit
      }
      is PageException.MessageIsAnEnvelope -> {
        buf.putInt(19)
        Unit
      }
      is PageException.MessageIsTheAppsOwn -> {
        buf.putInt(20)
        Unit
      }
      is PageException.MessageUnsupported -> {
        buf.putInt(21)
        Unit
      }
    }
  }
}
