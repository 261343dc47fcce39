package raltevio.wallet.ffi

import java.nio.ByteBuffer

/**
 * Encodes each PortfolioException as a 4-byte Int tag followed by that variant's fields. Tags run
 * from 1 to 11. Read and write must pair each tag with the same variant and the same field order.
 */
public object FfiConverterTypePortfolioError : FfiConverterRustBuffer<PortfolioException> {
    override fun read(buf: ByteBuffer): PortfolioException {
        // A tag outside 1..11 throws, and by then the tag has already been consumed from the
        // buffer.
        return when(buf.getInt()) {
            1 -> PortfolioException.TooShort(
                FfiConverterString.read(buf),
                FfiConverterUInt.read(buf),
                FfiConverterUInt.read(buf),
                )
            2 -> PortfolioException.WrongAccountType(
                FfiConverterString.read(buf),
                )
            3 -> PortfolioException.Uninitialised(
                FfiConverterString.read(buf),
                )
            // NotCurveState and CurveEmpty carry no fields, so only the tag is present.
            4 -> PortfolioException.NotCurveState()
            5 -> PortfolioException.BadAddress(
                FfiConverterString.read(buf),
                )
            6 -> PortfolioException.CurveNotTrading(
                FfiConverterTypeCurveStage.read(buf),
                )
            7 -> PortfolioException.CurveEmpty()
            8 -> PortfolioException.DecimalsMismatch(
                FfiConverterString.read(buf),
                FfiConverterUByte.read(buf),
                FfiConverterUByte.read(buf),
                )
            9 -> PortfolioException.UnsupportedDecimals(
                FfiConverterUByte.read(buf),
                )
            10 -> PortfolioException.AmountOverflow(
                FfiConverterString.read(buf),
                )
            11 -> PortfolioException.UnusablePrice(
                FfiConverterString.read(buf),
                FfiConverterDouble.read(buf),
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Each size is the 4-byte tag plus that variant's field sizes. It must match exactly what
     * write emits for the same variant.
     */
    override fun allocationSize(value: PortfolioException) = when(value) {
        is PortfolioException.TooShort -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`what`)
            + FfiConverterUInt.allocationSize(value.`expected`)
            + FfiConverterUInt.allocationSize(value.`length`)
        )
        is PortfolioException.WrongAccountType -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`what`)
        )
        is PortfolioException.Uninitialised -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`what`)
        )
        is PortfolioException.NotCurveState -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
        )
        is PortfolioException.BadAddress -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`reason`)
        )
        is PortfolioException.CurveNotTrading -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterTypeCurveStage.allocationSize(value.`stage`)
        )
        is PortfolioException.CurveEmpty -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
        )
        is PortfolioException.DecimalsMismatch -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`asset`)
            + FfiConverterUByte.allocationSize(value.`first`)
            + FfiConverterUByte.allocationSize(value.`second`)
        )
        is PortfolioException.UnsupportedDecimals -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterUByte.allocationSize(value.`decimals`)
        )
        is PortfolioException.AmountOverflow -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`asset`)
        )
        is PortfolioException.UnusablePrice -> (
            // Size of the Int discriminant, added to the individual field sizes
            4UL
            + FfiConverterString.allocationSize(value.`asset`)
            + FfiConverterDouble.allocationSize(value.`price`)
        )
    }

    override fun write(value: PortfolioException, buf: ByteBuffer) {
        // This when is an expression because it is the receiver of let, so it only compiles if
        // every PortfolioException subclass has a branch. A new variant needs its own tag here, in
        // read and in allocationSize.
        when(value) {
            is PortfolioException.TooShort -> {
                // These tag numbers are the only link between a variant and its encoding, so they
                // must equal those in read.
                buf.putInt(1)
                FfiConverterString.write(value.`what`, buf)
                FfiConverterUInt.write(value.`expected`, buf)
                FfiConverterUInt.write(value.`length`, buf)
                // Every branch ends in Unit so all branches share one type.
                Unit
            }
            is PortfolioException.WrongAccountType -> {
                buf.putInt(2)
                FfiConverterString.write(value.`what`, buf)
                Unit
            }
            is PortfolioException.Uninitialised -> {
                buf.putInt(3)
                FfiConverterString.write(value.`what`, buf)
                Unit
            }
            is PortfolioException.NotCurveState -> {
                buf.putInt(4)
                Unit
            }
            is PortfolioException.BadAddress -> {
                buf.putInt(5)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is PortfolioException.CurveNotTrading -> {
                buf.putInt(6)
                FfiConverterTypeCurveStage.write(value.`stage`, buf)
                Unit
            }
            is PortfolioException.CurveEmpty -> {
                buf.putInt(7)
                Unit
            }
            is PortfolioException.DecimalsMismatch -> {
                buf.putInt(8)
                FfiConverterString.write(value.`asset`, buf)
                FfiConverterUByte.write(value.`first`, buf)
                FfiConverterUByte.write(value.`second`, buf)
                Unit
            }
            is PortfolioException.UnsupportedDecimals -> {
                buf.putInt(9)
                FfiConverterUByte.write(value.`decimals`, buf)
                Unit
            }
            is PortfolioException.AmountOverflow -> {
                buf.putInt(10)
                FfiConverterString.write(value.`asset`, buf)
                Unit
            }
            is PortfolioException.UnusablePrice -> {
                buf.putInt(11)
                FfiConverterString.write(value.`asset`, buf)
                FfiConverterDouble.write(value.`price`, buf)
                Unit
            }
        }.let { }
    }
}
