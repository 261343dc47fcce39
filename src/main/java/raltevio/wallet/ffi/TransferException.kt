/*
 * Models transfer failures from the native library as a sealed exception hierarchy with one
 * subclass per case. Each subclass builds its message from its own fields as name=value pairs. The
 * companion ErrorHandler turns a returned error buffer into the matching subclass by passing it to
 * FfiConverterTypeTransferException.
 */
package raltevio.wallet.ffi

/**
 * Errors lifted from the native library's transfer calls.
 */
sealed class TransferException: Exception() {
        
    class EmptyMemo(
        ) : TransferException() {
        /**
         * EmptyMemo has no fields, so its message is always empty.
         */
        override val message
            get() = ""
    }
    
    class MemoTooLong(
        
        val `length`: kotlin.UInt
        ) : TransferException() {
        override val message
            get() = "length=${`length`}"
    }
    
    class BadAddress(
        
        val `what`: kotlin.String, 
        val `reason`: kotlin.String
        ) : TransferException() {
        override val message
            get() = "what=${`what`}, reason=${`reason`}"
    }
    
    class Underivable(
        
        val `reason`: kotlin.String
        ) : TransferException() {
        override val message
            get() = "reason=${`reason`}"
    }
    
    class NotATokenProgram(
        
        val `program`: kotlin.String
        ) : TransferException() {
        override val message
            get() = "program=${`program`}"
    }
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<TransferException> {
        override fun lift(error_buf: RustBuffer.ByValue): TransferException = FfiConverterTypeTransferException.lift(error_buf)
    }
}
