/*
 * Exercises the map platform view that Flutter shows over the app's engine. It covers camera and
 * location calls from Dart, the move reports sent back, station and place markers, the navigation
 * hand-off and the drawn location dot. showMap creates the view through the engine's platform view
 * registry and lays the map out at 400x800, so screen points and map coordinates can be computed.
 * callsTo reads the calls the host made toward Dart on the map channel. Marker images travel as
 * Base64 PNGs, and the test builds a blank 60x80 one so decoded icon sizes can be checked.
 */
package com.sk.muffin.flutter.view

import android.content.pm.PackageInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.net.Uri
import com.google.gson.Gson
import com.sk.muffin.awaitUntil
import com.sk.muffin.engine
import com.sk.muffin.flutter.callHost
import com.sk.muffin.flutter.model.EvStationMarkerData
import com.sk.muffin.flutter.model.LatLng
import com.sk.muffin.flutter.model.MapInfo
import com.sk.muffin.flutter.startMain
import com.sk.muffin.flutter.successValue
import com.sk.muffin.resetApp
import com.sk.muffin.settle
import com.skt.Tmap.TMapMarkerItemLayer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostTmapViewTest {
    /**
     * The channel the view answers on when its creation args name none.
     */
    private val channel = "com.sk.muffin.flutter/tmap/platform_view"
    private val gson = Gson()
    private val app get() = RuntimeEnvironment.getApplication()

    /** A 60x80 PNG, as Flutter sends marker images. */
    private val png: String = ByteArrayOutputStream().also {
        // A blank transparent image is enough, since only its size is checked.
        ImageIO.write(BufferedImage(60, 80, BufferedImage.TYPE_INT_ARGB), "png", it)
    }.toByteArray().let { Base64.getEncoder().encodeToString(it) }

    @Before
    fun setUp() = resetApp()

    /** Dart shows the map view; the map is laid out 400x800. */
    private fun showMap(args: Any? = null): HostTmapView {
        val activity = startMain()
        // View id 1 and the given args are passed, as Flutter passes them when it shows the view.
        val view = engine.platformViewsController.registry.createView("tmap_view", activity, 1, args) as HostTmapView
        // The layout gives the map its size, and the centre, corner and pixel checks depend on
        // that size.
        view.tmapView.layout(0, 0, 400, 800)
        return view
    }

    private fun json(latitude: Double, longitude: Double) = gson.toJson(LatLng(latitude, longitude))

    private fun callsTo(method: String) = engine.dartExecutor.hostCalls.filter { it.channel == channel && it.method == method }

    /**
     * Only the ids, position and image vary. The marker text is the marker id followed by " text".
     */
    private fun station(id: String, markerId: String, at: LatLng, image: String? = null) =
        EvStationMarkerData(id, markerId, "$markerId text", "FAST", true, false, at, image)

    @Test
    fun cameraAndLocationFollowFlutterAndMapMovesAreReported() {
        val map = showMap().tmapView
        // Before any call, centerLatLng answers the map's starting centre as JSON.
        assertEquals(LatLng(37.5666103, 126.9783882), gson.fromJson(callHost(channel, "centerLatLng").successValue() as String, LatLng::class.java))

        assertNull(callHost(channel, "setCameraCenter", json(35.1, 129.0)).successValue())
        assertEquals(LatLng(35.1, 129.0), gson.fromJson(callHost(channel, "centerLatLng").successValue() as String, LatLng::class.java))
        // This moves the location point and leaves the centre unchanged.
        callHost(channel, "setCurrentLocation", json(35.2, 129.1)).successValue()
        assertEquals(35.2, map.locationPoint.latitude, 0.0)
        assertEquals(129.1, map.locationPoint.longitude, 0.0)
        // Malformed arguments change nothing and are still answered.
        assertNull(callHost(channel, "setCameraCenter", "{oops").successValue())
        assertEquals(35.1, map.centerPoint.latitude, 0.0)

        // The angle is absolute, and turns the map the other way.
        callHost(channel, "setCameraRotate", 90).successValue()
        // Each angle replaces the previous one. 90 gives -90, then 30 gives -30, not -60.
        assertEquals(-90f, map.mapRotation, 0f)
        callHost(channel, "setCameraRotate", 30).successValue()
        assertEquals(-30f, map.mapRotation, 0f)
        callHost(channel, "setCameraRotate", 0).successValue()

        // The map reports its state once settled (after a second), then after each drag.
        settle(1_200)
        assertEquals(1, callsTo("onMapMoveStopped").size)
        // Dragging 120 px right and 40 px up moves the centre west and south, so both coordinates
        // drop below 129.0 and 35.1.
        map.dragBy(120f, -40f)
        map.endScroll()
        settle(100)
        val info = gson.fromJson(callsTo("onMapMoveStopped").last().arguments as String, MapInfo::class.java)
        // Panning leaves the zoom at 17.
        assertEquals(17.0, info.zoomLevel!!, 0.0)
        assertEquals(LatLng(map.centerPoint.latitude, map.centerPoint.longitude), info.center)
        assertTrue(info.center!!.longitude < 129.0 && info.center!!.latitude < 35.1)
        // The reported corner distance must equal the distance from the left-top point to the
        // reported centre, within 1 m.
        val toCorner = FloatArray(1)
        Location.distanceBetween(map.leftTopPoint.latitude, map.leftTopPoint.longitude, info.center!!.latitude, info.center!!.longitude, toCorner)
        assertEquals(toCorner[0], info.distanceToCornerMeter!!, 1f)
    }

    @Test
    fun stationMarkersFetchMissingImagesOnceAndTapsWithinHalfTheDiagonalClick() {
        val view = showMap()
        val map = view.tmapView
        // The first layer holds station markers, and the last layer holds the place marker.
        val layer = map.layers.first() as TMapMarkerItemLayer
        val center = LatLng(map.centerPoint.latitude, map.centerPoint.longitude)
        val north = LatLng(center.latitude + 0.01, center.longitude)
        // Sets Dart's answer to the image request: images for stations A and B.
        engine.dartExecutor.setDartReply(channel, "onEvStationMarkerImageRequested", gson.toJson(listOf(station("A", "m1", center, png), station("B", "m3", north, png))))

        // m1 and m2 share station A, so one request asks for A and B only.
        val first = listOf(station("A", "m1", center), station("A", "m2", north), station("B", "m3", north))
        assertNull(callHost(channel, "setEvStationMarkers", gson.toJson(first)).successValue())
        // Only images not cached are asked for, once per image id.
        val asked = callsTo("onEvStationMarkerImageRequested").single().arguments as String
        assertEquals(listOf("A", "B"), gson.fromJson(asked, Array<EvStationMarkerData>::class.java).map { it.id })
        // Icons arrive after the asynchronous image reply, so this waits until all three markers
        // are on the layer.
        awaitUntil { layer.mMarkerItems.keys == setOf("m1", "m2", "m3") }
        // m2 has no image of its own and gets A's 60 px wide image.
        assertEquals(60, layer.mMarkerItems["m2"]!!.icon.width)
        assertEquals(setOf("A", "B"), view.evStationImageCache.keys)

        // Cached images: no request, the layer is rebuilt from this list at once.
        val second = listOf(station("A", "m1", center), station("B", "m4", north))
        callHost(channel, "setEvStationMarkers", gson.toJson(second)).successValue()
        assertEquals(1, callsTo("onEvStationMarkerImageRequested").size)
        assertEquals(setOf("m1", "m4"), layer.mMarkerItems.keys)
        assertEquals(80, layer.mMarkerItems["m4"]!!.icon.height)

        // m1's 60x80 icon stands on the centre (200, 400); half its diagonal is 50 px.
        map.pressAt(200f, 360f)
        map.releaseAt(210f, 380f)
        val clicks = callsTo("onMarkerClicked")
        assertEquals(1, clicks.size)
        assertEquals(second[0], gson.fromJson(clicks[0].arguments as String, EvStationMarkerData::class.java))
        // Pressed and released on the icon, but 97 px apart: a drag, not a click.
        map.pressAt(171f, 321f)
        map.releaseAt(229f, 399f)
        assertEquals(1, callsTo("onMarkerClicked").size)
    }

    @Test
    fun placeMarkerIsSetAndCleared() {
        val map = showMap().tmapView
        val layer = map.layers.last() as TMapMarkerItemLayer
        // Raw JSON with the field names the host reads.
        val place = """{"id":"P","text":"Home","latLng":{"latitude":35.1,"longitude":129.0},"imageBase64":"$png"}"""
        assertNull(callHost(channel, "setPlaceMarker", place).successValue())
        // The icon is decoded asynchronously, so this waits for the marker.
        awaitUntil { layer.mMarkerItems["P"] != null }
        val marker = layer.mMarkerItems["P"]!!
        assertEquals(35.1, marker.latitude, 0.0)
        assertEquals(129.0, marker.longitude, 0.0)
        assertEquals(60, marker.icon.width)

        // A null argument removes the place marker.
        assertNull(callHost(channel, "setPlaceMarker", null).successValue())
        assertTrue(layer.mMarkerItems.isEmpty())
    }

    @Test
    fun navigationGoesToTheMapAppOrItsStorePage() {
        // The creation args name the channel, so the view answers on map/7 instead of the default.
        showMap(mapOf("methodChannelName" to "map/7"))
        val started = shadowOf(app)
        // With the map app absent, navigation opens its store page.
        assertNull(callHost("map/7", "requestTmapNavigation", json(35.1, 129.0)).successValue())
        assertEquals(Uri.parse("market://details?id=com.skt.tmap.ku"), started.nextStartedActivity.data)

        // Once that package is installed, the route goes to it. goalx is the longitude, 129.0, and
        // goaly is the latitude, 35.1.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.skt.skaf.l001mtm091" })
        assertNull(callHost("map/7", "requestTmapNavigation", json(35.1, 129.0)).successValue())
        val route = started.nextStartedActivity
        assertEquals("com.skt.skaf.l001mtm091", route.`package`)
        assertEquals("129.0", route.data!!.getQueryParameter("goalx"))
        assertEquals("35.1", route.data!!.getQueryParameter("goaly"))
    }

    @Test
    fun currentLocationLayerDrawsAPulsingDotAtTheLocation() {
        val map = showMap().tmapView
        callHost(channel, "setCurrentLocation", json(37.567, 126.979)).successValue()
        // The radii are set in dp, so the expected pixel sizes scale by the system density.
        val density = Resources.getSystem().displayMetrics.density
        // Draws the map into a fresh bitmap and reads, in draw order, the circles the shadow
        // canvas recorded.
        fun drawnCircles() = shadowOf(Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)).also { map.draw(it) }).let { canvas ->
            (0 until canvas.circlePaintHistoryCount).map { canvas.getDrawnCircle(it) }
        }
        // There are three circles, drawn pulse first, then ring, then dot, all centred on the
        // location's screen point.
        val (pulse, ring, dot) = drawnCircles()
        for (circle in listOf(pulse, ring, dot)) {
            assertEquals(map.getMapXForPoint(126.979, 37.567).toFloat(), circle.centerX, 0f)
            assertEquals(map.getMapYForPoint(126.979, 37.567).toFloat(), circle.centerY, 0f)
        }
        assertEquals(9 * density, ring.radius, 0.01f)
        assertEquals(Color.WHITE, ring.paint.color)
        assertEquals(Paint.Style.STROKE, ring.paint.style)
        assertEquals(8 * density, dot.radius, 0.01f)
        assertEquals(Color.parseColor("#EF3340"), dot.paint.color)

        // The pulse starts as a point at the layer's full alpha, then widens to 44dp and fades out
        // (Robolectric runs the endless pulse through to its end).
        assertEquals(0f, pulse.radius, 0f)
        assertEquals((44 * density).toInt(), pulse.paint.alpha)
        // After a second the pulse is at its widest and fully faded. Its RGB bits still match the
        // dot's colour.
        settle(1_000)
        val widest = drawnCircles()[0]
        assertEquals(44 * density, widest.radius, 0.01f)
        assertEquals(0, widest.paint.alpha)
        assertEquals(Color.parseColor("#EF3340") and 0xFFFFFF, widest.paint.color and 0xFFFFFF)
    }
}
