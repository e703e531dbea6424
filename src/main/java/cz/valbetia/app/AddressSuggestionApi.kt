/*
 * A label with an optional pair of doubles; position may be null.
 */
package cz.valbetia.app

data class AddressSuggestionApi(
    val label: String,
    val position: Pair<Double, Double>?,
)
