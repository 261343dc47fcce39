package raltevio.wallet.ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A signing key owned by the native library and reached through a handle.
 */
public open class SigningKey: Disposable, AutoCloseable, SigningKeyInterface
{

    // The clean action captures only the handle, so registering it does not keep this object
    // reachable.
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: the clean action skips the free and uniffiCloneHandle
        // throws.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference, which destroy releases; each in-flight call adds
    // one. The native free runs when the count reaches 0. Example: destroy during one call takes 2
    // to 1, then that call's finally takes 1 to 0 and frees.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Delegates to destroy, so use {} releases the key and a second close does nothing.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    // Throws IllegalStateException once the count has reached 0, and refuses to increment at
    // Long.MAX_VALUE rather than wrap to a negative count.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone from the native side, not the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_raltevio_ffi_fn_free_signingkey(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Every method call goes through here, so any method on a NoHandle object throws
    // InternalException.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        // Clone the handle on the Rust side.
        val cloned = UniffiLib.uniffi_raltevio_ffi_fn_clone_signingkey(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    override fun `publicKey`(): kotlin.String =
        FfiConverterString.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_signingkey_public_key(
        it, status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    value
}
    )
    
    
    @Throws(KeyException::class)override fun `seal`(`wrappingKey`: kotlin.ByteArray): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_signingkey_seal(
        it, 
        FfiConverterByteArray.lower(`wrappingKey`),status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    @Throws(KeyException::class)override fun `signMessage`(`message`: kotlin.ByteArray): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_signingkey_sign_message(
        it, 
        FfiConverterByteArray.lower(`message`),status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    @Throws(KeyException::class)override fun `signPageMessage`(`message`: kotlin.ByteArray): kotlin.ByteArray =
        FfiConverterByteArray.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_signingkey_sign_page_message(
        it, 
        FfiConverterByteArray.lower(`message`),status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    // Unlike the other sign methods this lifts a SignerSignature rather than raw bytes.
    @Throws(KeyException::class)override fun `signTransactionMessage`(`message`: kotlin.ByteArray): SignerSignature =
        FfiConverterTypeSignerSignature.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_signingkey_sign_transaction_message(
        it, 
        FfiConverterByteArray.lower(`message`),status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    companion object {
        
        // The returned key belongs to the caller; close it to release the native key.
        @Throws(KeyException::class)
        public fun `generate`(): SigningKey {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_raltevio_ffi_fn_constructor_signingkey_generate(
        
        status)
            uniffiCheckCallStatus(KeyException, status)
            return FfiConverterTypeSigningKey.lift(value)
        }
    
        
        
        // Builds a key from a sealed blob and a wrapping key; native failures raise KeyException.
        @Throws(KeyException::class)
        public fun `unseal`(`sealed`: kotlin.ByteArray, `wrappingKey`: kotlin.ByteArray): SigningKey {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_raltevio_ffi_fn_constructor_signingkey_unseal(
        FfiConverterByteArray.lower(`sealed`),
        FfiConverterByteArray.lower(`wrappingKey`),status)
            uniffiCheckCallStatus(KeyException, status)
            return FfiConverterTypeSigningKey.lift(value)
        }
    
        
    }

}
