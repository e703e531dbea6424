/*
 * Pairs each payment mode with the string sent to the API and a Czech display label.
 */
package cz.valbetia.app

internal enum class CustomerPaymentMode(val apiValue: String, val label: String) {
    CARD("card_gateway", "Kartou (dočasně nedostupné)"),
    CASH("cash_before", "Hotovost"),
    QR("qr_before", "QR")
}
