package cz.valbetia.app

// Vypočte vzdálenost trasy v km.
suspend fun distanceKmValue(routeForUi: List<Pair<Double, Double>>): Double = routeDistanceKm(routeForUi)
