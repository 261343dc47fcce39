/*
 * Restricts word count choices to exactly two constants, TWELVE and TWENTY_FOUR.
 */
package raltevio.wallet.ffi

enum class WordCount {
    TWELVE,
    TWENTY_FOUR;
    companion object
}
