package cz.valbetia.app

// Načte náhled trasy mezi dvěma body.
suspend fun routePreview(from: Pair<Double, Double>, to: Pair<Double, Double>) =
    fetchRoutePreview(from.first, from.second, to.first, to.second)
