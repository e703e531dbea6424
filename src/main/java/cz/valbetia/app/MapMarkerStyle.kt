package cz.valbetia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.TilesOverlay

// A filled circle of the given colour with a white rim, sizeDp across.
fun circleMarkerIcon(context: Context, color: Int, sizeDp: Int): Drawable {
    val px = (sizeDp * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.WHITE
    canvas.drawCircle(px / 2f, px / 2f, px / 2f, paint)
    paint.color = color
    canvas.drawCircle(px / 2f, px / 2f, px / 2f - px / 8f, paint)
    return BitmapDrawable(context.resources, bitmap)
}

// Dark theme shows the tiles with inverted colours, as the web map does; light theme shows them as
// they are.
fun applyWebLikeDarkMapFilter(mapView: MapView, darkTheme: Boolean) {
    mapView.overlayManager.tilesOverlay.setColorFilter(if (darkTheme) TilesOverlay.INVERT_COLORS else null)
}
