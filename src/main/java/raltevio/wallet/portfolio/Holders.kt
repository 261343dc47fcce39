/*
 * Holds a list of keys plus a purses list that defaults to empty.
 */
package raltevio.wallet.portfolio

data class Holders(
    val keys: List<String>,
    val purses: List<String> = emptyList(),
)
