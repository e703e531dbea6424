/*
 * Submits the passenger's driver rating for an order, then resets the review form and calls
 * onBack. A failure sets only the review error and keeps the form's values.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun submitCustomerReview(
    order: CustomerTrackedOrder,
    userId: String,
    normalizedReason: String,
    ratingState: MutableState<Float>,
    addFavoriteState: MutableState<Boolean>,
    onBack: () -> Unit,
    trackedOrderState: MutableState<CustomerTrackedOrder?>,
    successMessageState: MutableState<String?>,
    reviewReasonState: MutableState<String>,
    submitErrorState: MutableState<String?>,
    reviewErrorState: MutableState<String?>,
    reviewBusyState: MutableState<Boolean>
) {
    runCatching {
        // toInt truncates the float rating, so 4.7 is sent as 4.
        submitCustomerDriverReview(
            orderId = order.orderId,
            passengerId = userId,
            driverRating = ratingState.value.toInt(),
            note = normalizedReason.ifBlank { null },
            addFavorite = addFavoriteState.value
        )
    }.onSuccess {
        // The favourite event is sent only when a favourite was requested and a driver id exists.
        // Its own runCatching keeps a failed event from skipping the reset below.
        if (addFavoriteState.value && !order.completedDriverId.isNullOrBlank()) {
            runCatching {
                trackCustomerAnalyticsEvent(
                    action = "customer_add_favorite",
                    passengerId = userId,
                    orderId = order.orderId,
                    meta = JSONObject().apply {
                        put("driverId", order.completedDriverId)
                    }
                )
            }
        }
        trackedOrderState.value = null
        successMessageState.value = null
        reviewReasonState.value = ""
        addFavoriteState.value = false
        // The rating returns to 5, and onBack runs only after every field is reset.
        ratingState.value = 5f
        submitErrorState.value = null
        onBack()
    }.onFailure { error ->
        reviewErrorState.value = error.message ?: "Nepodařilo se odeslat hodnocení."
    }
    // Cleared after both outcomes, because it sits outside runCatching.
    reviewBusyState.value = false
}
