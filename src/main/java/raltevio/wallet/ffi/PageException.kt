/*
 * Sealed exception with twenty-one cases, split into those that carry fields and those that carry
 * none. A case with fields builds its message on each read as comma-separated key=value pairs, in
 * declaration order. A case without fields returns an empty message, so only its subclass type
 * tells it apart from the others. The ErrorHandler companion turns an error buffer into one of
 * these cases through FfiConverterTypePageException, so every lifted error is typed as a
 * PageException.
 */
package raltevio.wallet.ffi

public sealed class PageException: kotlin.Exception() {
    
    public class AlreadySigned : PageException() {
        override val message
            get() = ""
    }
    
    public class BadAddress(val `what`: kotlin.String, val `reason`: kotlin.String) : PageException() {
        override val message
            get() = "what=${ `what` }, reason=${ `reason` }"
    }
    
    public class BadComputeBudget : PageException() {
        override val message
            get() = ""
    }
    
    public class BadSignature(val `signer`: kotlin.String) : PageException() {
        override val message
            get() = "signer=${ `signer` }"
    }
    
    public class DurableNonce : PageException() {
        override val message
            get() = ""
    }
    
    public class GivesAwayTheWallet : PageException() {
        override val message
            get() = ""
    }
    
    public class MessageIsATransaction : PageException() {
        override val message
            get() = ""
    }
    
    public class MessageIsAnEnvelope : PageException() {
        override val message
            get() = ""
    }
    
    public class MessageIsTheAppsOwn : PageException() {
        override val message
            get() = ""
    }
    
    public class MessageUnsupported : PageException() {
        override val message
            get() = ""
    }
    
    /**
     * The reason string is placed into the message unchanged, as reason= followed by the text.
     */
    public class NotATransaction(val `reason`: kotlin.String) : PageException() {
        override val message
            get() = "reason=${ `reason` }"
    }
    
    public class NotForThisWallet : PageException() {
        override val message
            get() = ""
    }
    
    public class NotWhatWasShown : PageException() {
        override val message
            get() = ""
    }
    
    /**
     * Both unsigned values print in decimal, so lamports 9000 with cap 5000 reads "lamports=9000,
     * cap=5000". The class itself never checks how the two values compare.
     */
    public class PriorityFeeTooHigh(val `lamports`: kotlin.ULong, val `cap`: kotlin.ULong) : PageException() {
        override val message
            get() = "lamports=${ `lamports` }, cap=${ `cap` }"
    }
    
    public class SignInBadField(val `field`: kotlin.String) : PageException() {
        override val message
            get() = "field=${ `field` }"
    }
    
    public class SignInUnsupportedVersion(val `version`: kotlin.String) : PageException() {
        override val message
            get() = "version=${ `version` }"
    }
    
    public class SignInWrongAccount : PageException() {
        override val message
            get() = ""
    }
    
    public class SignInWrongChain(val `chain`: kotlin.String) : PageException() {
        override val message
            get() = "chain=${ `chain` }"
    }
    
    /**
     * The message always lists asked before page, so values x and y read "asked=x, page=y".
     */
    public class SignInWrongSite(
        val `asked`: kotlin.String, 
        val `page`: kotlin.String
    ) : PageException() {
        override val message
            get() = "asked=${ `asked` }, page=${ `page` }"
    }
    
    public class SignInWrongUri : PageException() {
        override val message
            get() = ""
    }
    
    public class WrongSignature : PageException() {
        override val message
            get() = ""
    }
    
    /**
     * lift hands the raw buffer to FfiConverterTypePageException.lift and returns whichever
     * subclass that produces. The handler's type parameter fixes the result as a PageException.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<PageException> {
        override fun lift(error_buf: RustBuffer.ByValue): PageException = FfiConverterTypePageException.lift(error_buf)
    }
}
