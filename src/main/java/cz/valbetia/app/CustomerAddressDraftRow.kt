/*
 * Address entry holding its text and an optional latitude-longitude pair, both empty by default.
 */
package cz.valbetia.app

data class CustomerAddressDraftRow(
    val text: String = "",
    val position: Pair<Double, Double>? = null
)
