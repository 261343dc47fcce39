/*
 * Immutable value holding a list of OwnQuestion and a list of OwnAnswer; as a data class it
 * compares both lists by content.
 */
package raltevio.wallet.you

data class Dashboard(
    val questions: List<OwnQuestion>,
    val answers: List<OwnAnswer>
)
