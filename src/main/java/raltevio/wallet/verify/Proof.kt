/*
 * Carries a signature string with a format that may be null.
 */
package raltevio.wallet.verify

class Proof(val signature: String, val format: String?)
