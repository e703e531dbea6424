package cz.valbetia.app

internal suspend fun trackPaymentSelected(
    userId: String,
    mode: CustomerPaymentMode
) {
    // Not wrapped in runCatching, so a failed event throws to the caller.
    trackCustomerAnalyticsEvent(
        eventName = "customer_payment_selected",
        userId = userId,
        paymentMode = mode.apiValue
    )
}
