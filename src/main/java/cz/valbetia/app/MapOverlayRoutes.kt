package cz.valbetia.app

// Navigation route names of the map overlays.
object MapOverlayRoutes {
    const val NO_APP_RIDE = "no_app_ride"
}
