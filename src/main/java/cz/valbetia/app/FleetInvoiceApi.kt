/*
 * Holds one fleet invoice: dates as strings, ride price and platform fee as whole CZK integers.
 */
package cz.valbetia.app

data class FleetInvoiceApi(
    val id: String,
    val issuedAt: String,
    val rideDate: String,
    val ridePriceCzk: Int,
    val platformFeeCzk: Int,
    val paymentMethod: String,
)
