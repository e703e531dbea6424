/*
 * Checks that each of four map pickers, after two quick taps, keeps the second tap's point even
 * when the first tap's address lookup ends later. Each picker gets a scope on HeldDispatcher and a
 * callback recording reported points; the taps report at once, while their lookups wait in the
 * dispatcher's queue. The test runs the second lookup to its end before the first and expects the
 * last report to be the second tap's point.
 */
package cz.valbetia.app

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.robolectric.RobolectricTestRunner

/** Map picks: two quick taps whose address lookups end in the other order keep the newer point. */
@RunWith(RobolectricTestRunner::class)
class MapPickerTapTest {
    @get:Rule
    val stub = StubServerRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Holds the taps' coroutines until the test runs them, so it decides which lookup ends first. */
    private class HeldDispatcher : CoroutineDispatcher() {
        // Nothing queued runs until the test takes it, so the order of the lookups is the test's
        // choice.
        val queue = LinkedBlockingQueue<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) = queue.put(block)
    }

    private fun newMap(): MapView {
        Configuration.getInstance().userAgentValue = context.packageName
        return MapView(context).apply { setTileSource(apiTileSource()) }
    }

    private fun assertNewestTapWins(picker: (CoroutineScope, (String, Pair<Double, Double>) -> Unit) -> Pair<MapView, Overlay>) {
        val dispatcher = HeldDispatcher()
        val scope = CoroutineScope(dispatcher)
        val reported = mutableListOf<Pair<Double, Double>>()
        val (map, overlay) = picker(scope) { _, point -> reported += point }
        // A 400 by 400 layout with a set zoom and centre makes the taps at (50, 50) and (350, 350)
        // fall on two different points.
        map.layout(0, 0, 400, 400)
        map.controller.setZoom(14.0)
        map.controller.setCenter(GeoPoint(50.08, 14.43))
        for (x in listOf(50f, 350f)) overlay.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, x, 0), map)
        val (first, second) = reported.toList()
        assertNotEquals(first, second)
        // A snapshot of each tap coroutine's first step; clearing the queue leaves later steps to
        // the loop below.
        val starts = dispatcher.queue.toList().also { dispatcher.queue.clear() }
        val lookups = scope.coroutineContext.job.children.toList()
        // The second tap's lookup ends first, the first tap's after it.
        for (i in listOf(1, 0)) {
            starts[i].run()
            // take blocks until the lookup queues its next step, and the loop ends once that tap's
            // job is done.
            while (lookups[i].isActive) dispatcher.queue.take().run()
        }
        assertEquals(second, reported.last())
    }

    @Test
    fun aLookupEndingAfterANewerTapDoesNotBringBackItsPoint() {
        assertNewestTapWins { scope, report -> newMap().let { it to InlinePickerTapOverlay(Marker(it), report, scope, context) } }
        assertNewestTapWins { scope, report -> newMap().let { it to DriverRouteChangeMapPickerTapOverlay(Marker(it), report, scope) } }
        assertNewestTapWins { scope, report -> newMap().let { it to NoAppInlineMapPickerOverlay(Marker(it), report, scope) } }
        assertNewestTapWins { scope, report ->
            createInlineMapPickerView(context, apiTileSource(), Color.WHITE, false, 50.08, 14.43, null, report, scope).let { it to it.overlays.last() }
        }
    }
}
