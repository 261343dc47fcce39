/*
 * A singleton with no members, so code can only pass or compare its one instance.
 */
package raltevio.wallet.ffi

public object NoHandle
