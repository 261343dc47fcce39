/*
 * Exception that carries only a message, passed straight to kotlin.Exception.
 */
package raltevio.wallet.ffi

class InternalException(message: String) : kotlin.Exception(message)
