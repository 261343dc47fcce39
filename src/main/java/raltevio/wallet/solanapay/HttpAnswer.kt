/*
 * Holds an HTTP response's status code and its body as text.
 */
package raltevio.wallet.solanapay

class HttpAnswer(val status: Int, val body: String)
