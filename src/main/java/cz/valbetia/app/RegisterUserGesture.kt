package cz.valbetia.app

/** How long the camera stays where the driver's hand left it before centring resumes. */
internal const val USER_GESTURE_HOLD_MS = 8_000L

/** Marks a user move of the map, so DriverMapView leaves the camera alone for a while. */
internal fun registerUserGesture(state: MapViewState) {
    state.userGestureUntilMs = System.currentTimeMillis() + USER_GESTURE_HOLD_MS
}
