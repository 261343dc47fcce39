/*
 * Converts RequestAction values to and from a flat byte layout in a ByteBuffer. Each value is a
 * 4-byte Int tag from 1 to 13 naming the variant, followed by that variant's fields one after
 * another, each written by the converter for its type: string, optional string, boolean, ULong,
 * optional UByte or ProgramKind. read, allocationSize and write each hold one branch per variant,
 * and all three must agree on tag numbers, field order and field converters, so a change to one
 * variant has to be made in all three places. read consumes fields in the order write emits them,
 * and allocationSize gives the byte count write produces for the same value.
 */
package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * The object holds no fields, so every call depends only on the value and buffer passed in.
 */
public object FfiConverterTypeRequestAction : FfiConverterRustBuffer<RequestAction> {
    /**
     * Reads the tag and then the fields of the matching variant, advancing buf's position past
     * everything it consumes. buf must be positioned at the start of an encoded RequestAction.
     */
    override fun read(buf: ByteBuffer): RequestAction {
        // getInt consumes four bytes and throws BufferUnderflowException if fewer remain. The tag
        // picks the branch, so tag 7 reads a single optional string and builds Revoke. Any tag
        // outside 1 to 13, such as 0, 14 or a negative value, reaches else and throws after the
        // four tag bytes are already consumed.
        return when(buf.getInt()) {
            // Fields are passed positionally, so this argument order must match both the
            // constructor's parameter order and the order write emits: identity, newAuthority,
            // existingAuthority, then isThisWallet.
            1 -> RequestAction.LinkKey(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // Kotlin evaluates arguments left to right, which is what makes these successive reads
            // from one buffer land in from, to, lamports and fromThisWallet in turn.
            2 -> RequestAction.SolTransfer(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // TokenTransfer and Approve (tag 6) share the same six-field shape: three optional
            // strings, a ULong, an optional UByte and a boolean. Only the tag tells them apart, so
            // swapping their tag numbers would decode one as the other without any error.
            3 -> RequestAction.TokenTransfer(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // Here owner is a plain String read with FfiConverterString, not an optional one.
            // Reading it with the optional converter would misalign every field after it.
            4 -> RequestAction.CreateAccount(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            // Assign mixes an optional account with a required owner, in that order.
            5 -> RequestAction.Assign(
                FfiConverterOptionalString.read(buf),
                FfiConverterString.read(buf),
                )
            6 -> RequestAction.Approve(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterBoolean.read(buf),
                )
            7 -> RequestAction.Revoke(
                FfiConverterOptionalString.read(buf),
                )
            8 -> RequestAction.SetAuthority(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                )
            // CloseAccount ends with two booleans, byThisWallet then toThisWallet. Both use the
            // same converter, so swapping them would not fail; it would silently flip their
            // meanings.
            9 -> RequestAction.CloseAccount(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterBoolean.read(buf),
                FfiConverterBoolean.read(buf),
                )
            10 -> RequestAction.Burn(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterULong.read(buf),
                FfiConverterOptionalUByte.read(buf),
                FfiConverterBoolean.read(buf),
                )
            11 -> RequestAction.CreateTokenAccount(
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterOptionalString.read(buf),
                FfiConverterBoolean.read(buf),
                )
            12 -> RequestAction.Memo(
                FfiConverterString.read(buf),
                )
            // Other decodes its middle field through FfiConverterTypeProgramKind, so the bytes
            // read here depend on that converter's layout.
            13 -> RequestAction.Other(
                FfiConverterString.read(buf),
                FfiConverterTypeProgramKind.read(buf),
                FfiConverterBoolean.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    // Each variant needs 4 bytes for its Int tag plus the size of all of its fields
    override fun allocationSize(value: RequestAction): ULong {
        // The when has no else branch, so it must be exhaustive over RequestAction's subtypes, and
        // a new variant stops this from compiling until its size is added. Each sum must count
        // exactly the fields write emits for that variant. For example, Revoke is 4 plus the size
        // of its one optional source. An undercount would leave write running past the end of a
        // buffer sized from this result.
        return when(value) {
            is RequestAction.LinkKey -> {
                (
                    4UL
                    + FfiConverterString.allocationSize(value.identity)
                    + FfiConverterString.allocationSize(value.newAuthority)
                    + FfiConverterString.allocationSize(value.existingAuthority)
                    + FfiConverterBoolean.allocationSize(value.isThisWallet)
                )
            }
            is RequestAction.SolTransfer -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.from)
                    + FfiConverterOptionalString.allocationSize(value.to)
                    + FfiConverterULong.allocationSize(value.lamports)
                    + FfiConverterBoolean.allocationSize(value.fromThisWallet)
                )
            }
            is RequestAction.TokenTransfer -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.authority)
                    + FfiConverterOptionalString.allocationSize(value.destination)
                    + FfiConverterOptionalString.allocationSize(value.mint)
                    + FfiConverterULong.allocationSize(value.amount)
                    + FfiConverterOptionalUByte.allocationSize(value.decimals)
                    + FfiConverterBoolean.allocationSize(value.byThisWallet)
                )
            }
            is RequestAction.CreateAccount -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.funder)
                    + FfiConverterOptionalString.allocationSize(value.account)
                    + FfiConverterULong.allocationSize(value.lamports)
                    + FfiConverterString.allocationSize(value.owner)
                    + FfiConverterBoolean.allocationSize(value.fromThisWallet)
                )
            }
            is RequestAction.Assign -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.account)
                    + FfiConverterString.allocationSize(value.owner)
                )
            }
            is RequestAction.Approve -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.source)
                    + FfiConverterOptionalString.allocationSize(value.delegate)
                    + FfiConverterOptionalString.allocationSize(value.mint)
                    + FfiConverterULong.allocationSize(value.amount)
                    + FfiConverterOptionalUByte.allocationSize(value.decimals)
                    + FfiConverterBoolean.allocationSize(value.byThisWallet)
                )
            }
            is RequestAction.Revoke -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.source)
                )
            }
            is RequestAction.SetAuthority -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.account)
                    + FfiConverterOptionalString.allocationSize(value.current)
                    + FfiConverterOptionalString.allocationSize(value.newAuthority)
                )
            }
            is RequestAction.CloseAccount -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.account)
                    + FfiConverterOptionalString.allocationSize(value.destination)
                    + FfiConverterBoolean.allocationSize(value.byThisWallet)
                    + FfiConverterBoolean.allocationSize(value.toThisWallet)
                )
            }
            is RequestAction.Burn -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.account)
                    + FfiConverterOptionalString.allocationSize(value.mint)
                    + FfiConverterULong.allocationSize(value.amount)
                    + FfiConverterOptionalUByte.allocationSize(value.decimals)
                    + FfiConverterBoolean.allocationSize(value.byThisWallet)
                )
            }
            is RequestAction.CreateTokenAccount -> {
                (
                    4UL
                    + FfiConverterOptionalString.allocationSize(value.payer)
                    + FfiConverterOptionalString.allocationSize(value.owner)
                    + FfiConverterOptionalString.allocationSize(value.mint)
                    + FfiConverterBoolean.allocationSize(value.paidByThisWallet)
                )
            }
            is RequestAction.Memo -> {
                (
                    4UL
                    + FfiConverterString.allocationSize(value.text)
                )
            }
            is RequestAction.Other -> {
                (
                    4UL
                    + FfiConverterString.allocationSize(value.programId)
                    + FfiConverterTypeProgramKind.allocationSize(value.kind)
                    + FfiConverterBoolean.allocationSize(value.dangerous)
                )
            }
        }
    }

    /**
     * Writes the tag and then each field at buf's current position, advancing it. buf needs at
     * least allocationSize(value) bytes remaining; otherwise a put throws BufferOverflowException
     * partway through and leaves a partial encoding behind.
     */
    override fun write(value: RequestAction, buf: ByteBuffer) {
        when(value) {
            is RequestAction.LinkKey -> {
                // Tags are fixed literals, 1 for LinkKey through 13 for Other, rather than being
                // derived from declaration order. Reordering the RequestAction subclasses
                // therefore does not change the encoding, but these numbers must stay equal to the
                // ones read matches on.
                buf.putInt(1)
                FfiConverterString.write(value.identity, buf)
                FfiConverterString.write(value.newAuthority, buf)
                FfiConverterString.write(value.existingAuthority, buf)
                FfiConverterBoolean.write(value.isThisWallet, buf)
                // Unit makes the branch's value explicitly Unit and has no effect on the buffer.
                Unit
            }
            is RequestAction.SolTransfer -> {
                buf.putInt(2)
                FfiConverterOptionalString.write(value.from, buf)
                FfiConverterOptionalString.write(value.to, buf)
                // lamports goes through FfiConverterULong, the same converter allocationSize
                // counts for this field, so the size and the bytes stay in step.
                FfiConverterULong.write(value.lamports, buf)
                FfiConverterBoolean.write(value.fromThisWallet, buf)
                Unit
            }
            is RequestAction.TokenTransfer -> {
                buf.putInt(3)
                FfiConverterOptionalString.write(value.authority, buf)
                FfiConverterOptionalString.write(value.destination, buf)
                FfiConverterOptionalString.write(value.mint, buf)
                FfiConverterULong.write(value.amount, buf)
                // decimals is optional, so its encoded size depends on whether it is null.
                // allocationSize uses the same optional converter to account for that.
                FfiConverterOptionalUByte.write(value.decimals, buf)
                FfiConverterBoolean.write(value.byThisWallet, buf)
                Unit
            }
            is RequestAction.CreateAccount -> {
                buf.putInt(4)
                FfiConverterOptionalString.write(value.funder, buf)
                FfiConverterOptionalString.write(value.account, buf)
                FfiConverterULong.write(value.lamports, buf)
                // owner uses the non-optional string converter, matching the fourth field that
                // read decodes for tag 4.
                FfiConverterString.write(value.owner, buf)
                FfiConverterBoolean.write(value.fromThisWallet, buf)
                Unit
            }
            is RequestAction.Assign -> {
                buf.putInt(5)
                FfiConverterOptionalString.write(value.account, buf)
                FfiConverterString.write(value.owner, buf)
                Unit
            }
            is RequestAction.Approve -> {
                buf.putInt(6)
                FfiConverterOptionalString.write(value.source, buf)
                FfiConverterOptionalString.write(value.delegate, buf)
                FfiConverterOptionalString.write(value.mint, buf)
                FfiConverterULong.write(value.amount, buf)
                FfiConverterOptionalUByte.write(value.decimals, buf)
                FfiConverterBoolean.write(value.byThisWallet, buf)
                Unit
            }
            is RequestAction.Revoke -> {
                // Revoke carries only its source, so its encoding is the tag followed by one
                // optional string.
                buf.putInt(7)
                FfiConverterOptionalString.write(value.source, buf)
                Unit
            }
            is RequestAction.SetAuthority -> {
                buf.putInt(8)
                FfiConverterOptionalString.write(value.account, buf)
                FfiConverterOptionalString.write(value.current, buf)
                FfiConverterOptionalString.write(value.newAuthority, buf)
                Unit
            }
            is RequestAction.CloseAccount -> {
                buf.putInt(9)
                FfiConverterOptionalString.write(value.account, buf)
                FfiConverterOptionalString.write(value.destination, buf)
                // Order matters here: read hands the first boolean to the constructor's third
                // parameter and the second boolean to its fourth.
                FfiConverterBoolean.write(value.byThisWallet, buf)
                FfiConverterBoolean.write(value.toThisWallet, buf)
                Unit
            }
            is RequestAction.Burn -> {
                buf.putInt(10)
                FfiConverterOptionalString.write(value.account, buf)
                FfiConverterOptionalString.write(value.mint, buf)
                FfiConverterULong.write(value.amount, buf)
                FfiConverterOptionalUByte.write(value.decimals, buf)
                FfiConverterBoolean.write(value.byThisWallet, buf)
                Unit
            }
            is RequestAction.CreateTokenAccount -> {
                buf.putInt(11)
                FfiConverterOptionalString.write(value.payer, buf)
                FfiConverterOptionalString.write(value.owner, buf)
                FfiConverterOptionalString.write(value.mint, buf)
                // paidByThisWallet is the only non-optional field of CreateTokenAccount, written
                // after the three optional strings.
                FfiConverterBoolean.write(value.paidByThisWallet, buf)
                Unit
            }
            is RequestAction.Memo -> {
                buf.putInt(12)
                FfiConverterString.write(value.text, buf)
                Unit
            }
            is RequestAction.Other -> {
                buf.putInt(13)
                FfiConverterString.write(value.programId, buf)
                // ProgramKind is written by its own converter between programId and dangerous, and
                // read decodes it at the same position for tag 13.
                FfiConverterTypeProgramKind.write(value.kind, buf)
                FfiConverterBoolean.write(value.dangerous, buf)
                Unit
            }
        }
    }
}
