package cz.valbetia.app

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * The package's osmdroid map: tiles by TilePack from the API, a ready callback after the first
 * layout and a tap listener with the tapped point.
 */
class MapView(context: Context) : org.osmdroid.views.MapView(context) {
    val satelliteOverlay = mutableStateOf(false)
    var onMapTapListener: ((GeoPoint) -> Unit)? = null

    init {
        overlays.add(
            MapEventsOverlay(
                object : MapEventsReceiver {
                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                        val listener = onMapTapListener ?: return false
                        listener(p)
                        return true
                    }

                    override fun longPressHelper(p: GeoPoint): Boolean = false
                },
            ),
        )
    }

    fun setTilePack(pack: TilePack) {
        setTileSource(apiTileSource(pack))
    }

    fun setOnMapReadyListener(listener: (MapView) -> Unit) {
        addOnFirstLayoutListener { _, _, _, _, _ -> listener(this) }
    }
}

/** Map tiles from the API's tile path, so every map reads them from the API base. */
fun apiTileSource(pack: TilePack = TilePack.Streets) =
    XYTileSource("Valbetia-${pack.name}", 3, 20, 256, "", arrayOf("${apiBaseUrl()}/api/mapy/tiles/${pack.mapset}/256/"))

enum class TilePack(val mapset: String) {
    Streets("basic"),
}
