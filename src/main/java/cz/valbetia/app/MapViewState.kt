package cz.valbetia.app

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/** Mutable map overlays + smoothing + gesture/zoom bookkeeping for DriverMapView. */
internal data class MapViewState(
    val driverMarker: Marker,
    var routeToPickupLine: Polyline? = null,
    var passengerRouteLine: Polyline? = null,
    var pickupMarker: Marker? = null,
    var dropoffMarker: Marker? = null,
    var passengerMarker: Marker? = null,
    val visibleDriverMarkers: MutableMap<String, Marker> = mutableMapOf(),
    val stopMarkers: MutableList<Marker> = mutableListOf(),
    var radiusCircle: Polygon? = null,
    var currentAreaOverlay: Polygon? = null,
    var lastRouteKey: String = "",
    var lastStopsKey: String = "",
    var lastForceFullRoute: Boolean = false,
    var lastCenterMode: MapCenterMode? = null,
    val headingTrack: MutableList<Triple<Double, Double, Long>> = mutableListOf(),
    val validNavTrack: MutableList<Triple<Double, Double, Long>> = mutableListOf(),
    var smoothedHeading: Float? = null,
    var lastRouteSegmentIndex: Int? = null,
    /** Poslední směr kamery v módu Navigace. */
    var lastNavigationBearing: Float? = null,
    var lastNavigationBearingAtMs: Long = 0L,
    /** Vyhlazený střed kamery. */
    var smoothedCenterLat: Double? = null,
    var smoothedCenterLon: Double? = null,
    var targetCenterLat: Double? = null,
    var targetCenterLon: Double? = null,
    var centerLastGpsAtMs: Long = 0L,
    var centerGpsIntervalEmaMs: Float = 1100f,
    var centerLastFrameAtMs: Long = 0L,
    var pendingGpsLat: Double? = null,
    var pendingGpsLon: Double? = null,
    var pendingGpsAtMs: Long = 0L,
    var delayedGpsLat: Double? = null,
    var delayedGpsLon: Double? = null,
    var delayedGpsAtMs: Long = 0L,
    var delayedGpsSpeedMps: Double = 0.0,
    var delayedGpsBearingDeg: Float? = null,
    var userGestureUntilMs: Long = 0L,
    var programmaticCameraUntilMs: Long = 0L,
    var lastReportedZoom: Double = Double.NaN,
    var lastReportedZoomAtMs: Long = 0L,
    var touchInProgress: Boolean = false,
    var touchMovedEnough: Boolean = false,
    var pointerCount: Int = 0,
    var touchStartX: Float = 0f,
    var touchStartY: Float = 0f
)
