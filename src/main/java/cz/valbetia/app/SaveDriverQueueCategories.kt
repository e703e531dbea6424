/*
 * Saves the driver's enabled queue categories to the server and keeps the UI state in step with
 * the result. The wrapper expects categories to already show next. On failure it restores previous
 * and sets an error. It clears the saving flag after either outcome.
 */
package cz.valbetia.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun saveDriverQueueCategories(
    driverId: String,
    next: DriverQueueCategoryEnabledMap,
    previous: DriverQueueCategoryEnabledMap,
    categories: MutableState<DriverQueueCategoryEnabledMap>,
    categoriesError: MutableState<String?>,
    categoriesSaving: MutableState<Boolean>
) {
    // Resolves to the two-argument overload below, which performs the request.
    runCatching { saveDriverQueueCategories(driverId, next) }
        .onFailure {
            // Roll back to the categories shown before the save attempt.
            categories.value = previous
            categoriesError.value = it.message ?: "Nepodařilo se uložit kategorie řidiče."
        }
    categoriesSaving.value = false
}

/** Stores the driver's queue categories on the server. */
internal suspend fun saveDriverQueueCategories(driverId: String, next: DriverQueueCategoryEnabledMap) {
    // The body carries driverId and next.toJson(). The response is not read, so any request that
    // does not throw counts as success.
    httpRequest(
        path = "/api/t-drivers/queue-categories",
        method = "POST",
        bodyJson = JSONObject()
            .put("driverId", driverId)
            .put("categories", next.toJson()),
    )
}
