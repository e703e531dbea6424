/*
 * Records the chosen payment mode's API value as an analytics event. Exceptions reach the caller
 * because nothing catches them here.
 */
package cz.valbetia.app

internal suspend fun trackPaymentSelected(
    userId: String,
    mode: CustomerPaymentMode
) {
    trackCustomerAnalyticsEvent(
        action = "customer_payment_selected",
        passengerId = userId,
        paymentPreference = mode.apiValue
    )
}
