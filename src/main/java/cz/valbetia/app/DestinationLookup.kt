package cz.valbetia.app

import android.content.Context
import kotlinx.coroutines.withTimeout

// Zaloguje krok před geocode a vyhledá zadaný cíl; geocode je omezen timeoutem 15 s.
suspend fun destinationLookup(
    context: Context,
    enteredText: String,
    log: (Context, String) -> Unit,
): Pair<String, Pair<Double, Double>>? {
    log(context, "before geocode")
    // On timeout, a TimeoutCancellationException goes to the caller instead of a result.
    return withTimeout(15_000) {
        fetchGeocodeFirst(enteredText)
    }
}
