package raltevio.wallet.ffi

/**
 * The errors valuing a portfolio can raise.
 */
public sealed class PortfolioException: Exception() {
        // Each variant is a nested class
    /**
     * The holding's data was not a curve account at all.
     */
    public class NotCurveState(
        
    ) : PortfolioException() {
        /**
         * Empty message, never null; the variant itself is the whole report.
         */
        override val message
            get() = ""
    }
    
    /**
     * Some data was not the length its layout fixes, so it could not be read.
     */
    public class TooShort(
        public val `what`: kotlin.String, 
        public val `expected`: kotlin.UInt, 
        public val `length`: kotlin.UInt) : PortfolioException() {
        /**
         * Reads e.g. "what=…, expected=8, length=5". The doc covers any length other than
         * expected, so length may also exceed it despite the name.
         */
        override val message
            get() = "what=${ `what` }, expected=${ `expected` }, length=${ `length` }"
    }
    
    /**
     * The bonding curve is empty, so it has no price.
     */
    public class CurveEmpty(
        
    ) : PortfolioException() {
        override val message
            get() = ""
    }
    
    /**
     * The bonding curve is not in a trading stage.
     */
    public class CurveNotTrading(
        public val `stage`: CurveStage) : PortfolioException() {
        /**
         * stage is printed through CurveStage's toString.
         */
        override val message
            get() = "stage=${ `stage` }"
    }
    
    /**
     * An account was not initialised.
     */
    public class Uninitialised(
        public val `what`: kotlin.String) : PortfolioException() {
        override val message
            get() = "what=${ `what` }"
    }
    
    /**
     * An account was of the wrong type.
     */
    public class WrongAccountType(
        public val `what`: kotlin.String) : PortfolioException() {
        override val message
            get() = "what=${ `what` }"
    }
    
    /**
     * A token amount did not fit.
     */
    public class AmountOverflow(
        public val `asset`: kotlin.String) : PortfolioException() {
        override val message
            get() = "asset=${ `asset` }"
    }
    
    /**
     * A token reported decimals that cannot be represented.
     */
    public class UnsupportedDecimals(
        public val `decimals`: kotlin.UByte) : PortfolioException() {
        /**
         * decimals is a UByte, so the printed value lies in 0 to 255.
         */
        override val message
            get() = "decimals=${ `decimals` }"
    }
    
    /**
     * A price could not be used.
     */
    public class UnusablePrice(
        public val `asset`: kotlin.String, 
        public val `price`: kotlin.Double) : PortfolioException() {
        /**
         * price is a Double printed as is, so NaN or Infinity can appear in the message.
         */
        override val message
            get() = "asset=${ `asset` }, price=${ `price` }"
    }
    
    /**
     * A token reported two different decimal places.
     */
    public class DecimalsMismatch(
        public val `asset`: kotlin.String, 
        public val `first`: kotlin.UByte, 
        public val `second`: kotlin.UByte) : PortfolioException() {
        /**
         * first and second are the two conflicting decimal counts reported for the same asset.
         */
        override val message
            get() = "asset=${ `asset` }, first=${ `first` }, second=${ `second` }"
    }
    
    /**
     * A stored address is not shaped like an address at all.
     */
    public class BadAddress(
        public val `reason`: kotlin.String) : PortfolioException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    /**
     * Lifts a failed Rust call's error buffer into the matching variant; variants without fields
     * carry an empty message.
     */
    public companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PortfolioException> {
        override fun lift(error_buf: RustBuffer.ByValue): PortfolioException = FfiConverterTypePortfolioError.lift(error_buf)
    }

}
