package raltevio.wallet.ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A BIP-39 seed owned by the native library and reached through a handle. Solana keys are derived from it by SLIP-0010.
 */
public open class Seed: Disposable, AutoCloseable
{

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
     * A fake object with no native one behind it; any use of it fails.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // 1 for the object's own reference, which destroy releases, plus one per call in flight.
    private val callCounter: AtomicLong = AtomicLong(1)

    override fun destroy() {
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        try {
            return block(this.uniffiCloneHandle())
        } finally {
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // A static class rather than a closure, so the clean action does not keep this object alive.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_raltevio_ffi_fn_free_seed(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_raltevio_ffi_fn_clone_seed(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }

    // Account n is the path m/44'/501'/n'/0'; the key belongs to the caller.
    @Throws(KeyException::class)
    fun `deriveSolanaKey`(`account`: kotlin.UInt): SigningKey =
        FfiConverterTypeSigningKey.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_seed_derive_solana_key(
        it, 
        FfiConverterUInt.lower(`account`),status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    // Gives the phrase once; a second call raises KeyException.PhraseAlreadyRevealed.
    @Throws(KeyException::class)
    fun `revealPhraseOnce`(): kotlin.String =
        FfiConverterString.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_seed_reveal_phrase_once(
        it, status)
    uniffiCheckCallStatus(KeyException, status)
    value
}
    )
    
    
    // 12 or 24.
    fun `wordCount`(): kotlin.UInt =
        FfiConverterUInt.lift(
    callWithHandle {
    val status = UniffiRustCallStatus()
    val value = UniffiLib.uniffi_raltevio_ffi_fn_method_seed_word_count(
        it, status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    value
}
    )
    
    
    companion object {
        
        // A new random phrase of the given length; passphrase is the BIP-39 passphrase.
        @Throws(KeyException::class)
        public fun `generate`(`words`: WordCount, `passphrase`: kotlin.String): Seed {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_raltevio_ffi_fn_constructor_seed_generate(
        FfiConverterTypeWordCount.lower(`words`),
        FfiConverterString.lower(`passphrase`),status)
            uniffiCheckCallStatus(KeyException, status)
            return FfiConverterTypeSeed.lift(value)
        }
    
        
        // A seed from a BIP-39 phrase; an unknown word, a bad checksum or a wrong word count
        // raises KeyException.
        @Throws(KeyException::class)
        public fun `importPhrase`(`phrase`: kotlin.String, `passphrase`: kotlin.String): Seed {
            val status = UniffiRustCallStatus()
            val value = UniffiLib.uniffi_raltevio_ffi_fn_constructor_seed_import_phrase(
        FfiConverterString.lower(`phrase`),
        FfiConverterString.lower(`passphrase`),status)
            uniffiCheckCallStatus(KeyException, status)
            return FfiConverterTypeSeed.lift(value)
        }
    
        
    }
}
