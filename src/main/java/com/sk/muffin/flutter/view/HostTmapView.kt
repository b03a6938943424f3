/*
 * Embeds a Tmap map in a Flutter screen as a platform view and links it to Dart over one method
 * channel. Calls from Dart reach the method call handler, which reads the camera center, moves the
 * location point or camera, replaces the EV-station and place markers, or starts route guidance.
 * EV-station icons load lazily: station ids with no cached bitmap are sent back to Dart, and its
 * base64 reply is decoded on the IO dispatcher into a shared cache. The station layer is then
 * rebuilt on the main thread. Map-stop and marker-tap events from the Tmap view go the other way
 * as channel calls, and the init block wires layers and listeners before sending a first map state
 * after one second.
 */
package com.sk.muffin.flutter.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.location.Location
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sk.muffin.MuffinApplication
import com.sk.muffin.ext.gotoPlayStore
import com.sk.muffin.ext.isPackageInstalled
import com.sk.muffin.flutter.model.EvStationMarkerData
import com.sk.muffin.flutter.model.LatLng
import com.sk.muffin.flutter.model.MapInfo
import com.sk.muffin.flutter.model.PlaceMarkerData
import com.skt.Tmap.TMapMarkerItem
import com.skt.Tmap.TMapMarkerItemLayer
import com.skt.Tmap.TMapPoint
import com.skt.Tmap.TMapTapi
import com.skt.Tmap.TMapView
import com.skt.Tmap.poi_item.TMapPOIItem
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.hypot
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HostTmapView(flutterEngine: FlutterEngine, private val context: Context, id: Int, creationParams: Map<String?, Any?>?) : PlatformView {
    companion object {
        private const val CHANNEL_TMAP_PLATFORM_VIEW = "com.sk.muffin.flutter/tmap/platform_view"
    }

    /**
     * Method names Dart may call. Incoming names are matched against these constant names exactly,
     * so renaming a constant changes the channel protocol.
     */
    private enum class FromFlutterToAndroid {
        centerLatLng,
        setCurrentLocation,
        setCameraCenter,
        setCameraRotate,
        setEvStationMarkers,
        setPlaceMarker,
        requestTmapNavigation
    }

    /**
     * Method names this view invokes on Dart. Each enum name is sent as the method string.
     */
    private enum class FromAndroidToFlutter {
        onMapMoveStopped,
        onEvStationMarkerImageRequested,
        onMarkerClicked
    }

    private val gson = Gson()
    /**
     * Uses creationParams["methodChannelName"] when it is a String. A null map, a missing key or a
     * non-String value falls back to the default name.
     */
    private val methodChannel: MethodChannel = MethodChannel(flutterEngine.dartExecutor, creationParams?.get("methodChannelName") as? String ?: CHANNEL_TMAP_PLATFORM_VIEW)

    private val frameLayout = FrameLayout(context)
    internal val tmapView = TMapView(context)
    private val tmapApi = TMapTapi(context).apply { setSKTMapAuthentication("YOUR_TMAP_API_KEY") }
    private val tmapCurrentLocationLayer = TmapCurrentLocationLayer()

    /**
     * Filled in init with the map's first existing marker-item layer. If none is found it stays
     * null, and every station update is skipped through the safe calls.
     */
    private var tmapStationMarkerItemLayer: TMapMarkerItemLayer? = null
    private var tmapPlaceMarkerItemLayer: TMapMarkerItemLayer? = null

    /**
     * Station bitmaps keyed by station id, not marker id, so markers sharing an id share one icon.
     * Entries persist across setEvStationMarkers calls until dispose, which lets later calls skip
     * the Dart round trip.
     */
    internal val evStationImageCache: ConcurrentHashMap<String, Bitmap> = ConcurrentHashMap()
    /**
     * Holds the latest full marker list, duplicates included. The tap listener searches it by
     * markerId to find the marker that was clicked.
     */
    private val evStationMarkerDataQueue: ConcurrentLinkedQueue<EvStationMarkerData> = ConcurrentLinkedQueue()

    override fun getView(): View {
        return frameLayout
    }

    override fun dispose() {
        tmapCurrentLocationLayer.destroyTMapLayer()
        tmapPlaceMarkerItemLayer?.destroyTMapLayer()

        evStationImageCache.clear()
    }

    private val methodCallHandler = MethodChannel.MethodCallHandler { call, result ->
        when (FromFlutterToAndroid.values().firstOrNull { method -> method.name == call.method }) {
            FromFlutterToAndroid.centerLatLng -> {
                result.success(gson.toJson(LatLng(tmapView.latitude, tmapView.longitude)))
            }
            FromFlutterToAndroid.setCurrentLocation -> {
                // The argument is a LatLng JSON string. A cast or parse failure is swallowed, and
                // Dart still receives success.
                try {
                    val latLng = gson.fromJson<LatLng>(call.arguments as String, object : TypeToken<LatLng>() {}.type)
                    // Tmap receives longitude first, so the order is the reverse of LatLng's
                    // fields.
                    tmapView.setLocationPoint(latLng.longitude, latLng.latitude)
                } catch (throwable: Throwable) {
                    // do nothing
                }

                result.success(null)
            }
            FromFlutterToAndroid.setCameraCenter -> {
                try {
                    val latLng = gson.fromJson<LatLng>(call.arguments as String, object : TypeToken<LatLng>() {}.type)
                    tmapView.setCenterPoint(latLng.longitude, latLng.latitude)
                } catch (throwable: Throwable) {
                    // do nothing
                }

                result.success(null)
            }
            FromFlutterToAndroid.setCameraRotate -> {
                try {
                    // The argument must be an Int. setInitRotate runs before every rotate, and the
                    // angle is negated, so 90 from Dart is passed as -90f.
                    val rotate = call.arguments as Int
                    tmapView.setInitRotate()
                    tmapView.rotate(-(rotate.toFloat()))
                } catch (throwable: Throwable) {
                    // do nothing
                }

                result.success(null)
            }
            FromFlutterToAndroid.setEvStationMarkers -> {
                val evStationMarkers = gson.fromJson<List<EvStationMarkerData>>(call.arguments as String, object : TypeToken<List<EvStationMarkerData>>() {}.type)
                // The queue is replaced wholesale, so taps resolve only against the newest list.
                evStationMarkerDataQueue.clear()
                evStationMarkerDataQueue.addAll(evStationMarkers)

                // Dedup by station id before checking the cache so each missing image is requested
                // once. For example, markers A, A, B with A cached request only B.
                val evStationMarkerDataList = evStationMarkers.distinctBy { evStationMarkerData -> evStationMarkerData.id }
                val imageRequestedEvStationMarkerDataList = evStationMarkerDataList.filter { evStationMarker -> !evStationImageCache.keys.contains(evStationMarker.id) }

                // image requested list 가 없다면, flutter 를 거치지 않고 바로 마커를 만든다.
                if (imageRequestedEvStationMarkerDataList.isNotEmpty()) {
                    // Dart receives the uncached entries and replies with a list of the same type
                    // carrying imageBase64. A null reply leaves the layer unchanged.
                    methodChannel.invokeMethod(FromAndroidToFlutter.onEvStationMarkerImageRequested.name, gson.toJson(imageRequestedEvStationMarkerDataList), object : MethodChannel.Result {
                        override fun success(payload: Any?) {
                            if (payload == null) return

                            val newEvStationMarkerDataList = gson.fromJson<List<EvStationMarkerData>>(payload as String, object : TypeToken<List<EvStationMarkerData>>() {}.type)

                            // Entries without imageBase64 are skipped. Their markers then get a
                            // null icon from the cache lookup in makeTmapStationMarkerItem.
                            MainScope().launch(Dispatchers.IO) {
                                newEvStationMarkerDataList.forEach { newEvStationMarker ->
                                    val imageBytes = Base64.decode(newEvStationMarker.imageBase64 ?: return@forEach, Base64.DEFAULT)
                                    val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                                    evStationImageCache[newEvStationMarker.id] = image!!
                                }

                                // The layer is rebuilt on the main thread from this call's full
                                // evStationMarkers, keyed by markerId. A repeated markerId keeps
                                // the later item.
                                withContext(Dispatchers.Main) {
                                    synchronized(HostTmapView::class) {
                                        tmapStationMarkerItemLayer?.mMarkerItems?.clear()

                                        tmapStationMarkerItemLayer?.mMarkerItems?.putAll(evStationMarkers.map { evStationMarker -> evStationMarker.markerId to makeTmapStationMarkerItem(evStationMarker) }.toMap())

                                        tmapView.postInvalidate()
                                    }
                                }
                            }
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            // do nothing
                        }

                        override fun notImplemented() {
                            // do nothing
                        }
                    })
                } else {
                    // Every needed image is already cached, so the layer is rebuilt at once
                    // without calling Dart.
                    synchronized(HostTmapView::class) {
                        tmapStationMarkerItemLayer?.mMarkerItems?.clear()

                        tmapStationMarkerItemLayer?.mMarkerItems?.putAll(evStationMarkers.map { evStationMarker -> evStationMarker.markerId to makeTmapStationMarkerItem(evStationMarker) }.toMap())

                        tmapView.postInvalidate()
                    }
                }

                // Success is returned right away. In the image-request path, the markers appear
                // only after Dart's reply is decoded.
                result.success(null)
            }
            FromFlutterToAndroid.setPlaceMarker -> {
                // A null argument clears the place marker instead of setting one.
                if (call.arguments == null) {
                    tmapPlaceMarkerItemLayer?.mMarkerItems?.clear()

                    tmapView.postInvalidate()

                    result.success(null)

                    return@MethodCallHandler
                }

                val placeMarker = gson.fromJson<PlaceMarkerData>(call.arguments as String, object : TypeToken<PlaceMarkerData>() {}.type)

                // Decodes on the IO dispatcher, then swaps the marker on the main thread. The
                // place layer holds at most one item, because it is cleared before each put.
                MainScope().launch(Dispatchers.IO) {
                    val imageBytes = Base64.decode(placeMarker.imageBase64, Base64.DEFAULT)
                    val image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

                    withContext(Dispatchers.Main) {
                        synchronized(HostTmapView::class) {
                            tmapPlaceMarkerItemLayer?.mMarkerItems?.clear()

                            tmapPlaceMarkerItemLayer?.mMarkerItems?.put(placeMarker.id, makeTmapPlaceMarkerItem(placeMarker, image!!))

                            tmapView.postInvalidate()
                        }
                    }
                }

                result.success(null)
            }
            FromFlutterToAndroid.requestTmapNavigation -> {
                // If neither package is installed and TMapTapi also reports no Tmap app, the store
                // page is opened and the call still returns success.
                if (!context.isPackageInstalled("com.skt.tmap.ku") && !context.isPackageInstalled("com.skt.skaf.l001mtm091") && !tmapApi.isTmapApplicationInstalled) {
                    context.gotoPlayStore("com.skt.tmap.ku")
                    result.success(null)

                    return@MethodCallHandler
                }

                val latLng = gson.fromJson<LatLng>(call.arguments as String, object : TypeToken<LatLng>() {}.type)
                // Passes an empty name, with the coordinates narrowed to Float and longitude
                // first.
                tmapApi.invokeRoute("", latLng.longitude.toFloat(), latLng.latitude.toFloat())
                result.success(null)
            }
            null -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Reports the zoom, the center, and a distance in metres from the view's left-top point to the
     * center, using Location.distanceTo.
     */
    private val onMapMoveStoppedListener = TMapView.OnDisableScrollWithZoomLevelCallback { zoom, centerPoint ->
        val mapInfo = MapInfo(zoom.toDouble(), LatLng(centerPoint.latitude, centerPoint.longitude), Location("from").run {
            val leftTopPoint = tmapView.leftTopPoint

            latitude = leftTopPoint.latitude
            longitude = leftTopPoint.longitude

            distanceTo(Location("to").apply {
                latitude = centerPoint.latitude
                longitude = centerPoint.longitude
            })
        })

        // MainScope's default dispatcher is Main, so the channel is invoked on the platform
        // thread, as Flutter channels require.
        MainScope().launch {
            methodChannel.invokeMethod(FromAndroidToFlutter.onMapMoveStopped.name, gson.toJson(mapInfo))
        }
    }

    private val onMarkerClickedListener = object : TMapView.OnClickListenerCallback {
        // Screen point of the last press. It is compared with the release point to tell a tap from
        // a drag.
        private var touchPoint: PointF? = null

        override fun onPressEvent(markers: ArrayList<TMapMarkerItem>?, pois: ArrayList<TMapPOIItem>?, tmapPoint: TMapPoint?, screenPoint: PointF?): Boolean {
            touchPoint = screenPoint

            return true
        }

        override fun onPressUpEvent(markers: ArrayList<TMapMarkerItem>?, pois: ArrayList<TMapPOIItem>?, tmapPoint: TMapPoint?, screenPoint: PointF?): Boolean {
            // Only the first marker under the finger is used, and its id is looked up in the
            // latest queue.
            val clickedMarkerId = markers?.firstOrNull()?.id
            val evStationMarkerData = evStationMarkerDataQueue.firstOrNull { evStationMarkerData -> evStationMarkerData.markerId == clickedMarkerId }

            evStationMarkerData ?: return true
            val touchPoint = this.touchPoint ?: return true
            screenPoint ?: return true

            // The radius comes from whichever cached bitmap comes first, not from the clicked
            // marker's own icon. An empty cache ignores the tap.
            val image = evStationImageCache.values.firstOrNull() ?: return true

            // touchPoint, pointPoint 의 거리가 image의 대각선 길이의 절반 이하여야 한다.
            val diffDistance = hypot((screenPoint.x - touchPoint.x), (screenPoint.y - touchPoint.y))
            // The radius is half the icon's diagonal. For a 60x80 icon, sqrt(3600+6400)/2 = 50 px,
            // so a press and release less than 50 px apart count as a click.
            val clickRadius = sqrt((image.width * image.width) + (image.height * image.height).toDouble()) / 2

            if (diffDistance < clickRadius) {
                methodChannel.invokeMethod(FromAndroidToFlutter.onMarkerClicked.name, gson.toJson(evStationMarkerData))
            }

            // Returns true on every path, including when no station matched.
            return true
        }
    }

    init {
        frameLayout.addView(tmapView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        tmapView.apply {
            setSKTMapApiKey("YOUR_TMAP_API_KEY")
            setRotateEnable(true)
            setScrollAnimation(0)
            // Zoom is floored at 7 and starts at 17 with no animation.
            map.setMinimumZoom(7)

            zoom(17f, false)

            // Reuses the map's own first marker layer for stations, while the place marker gets a
            // new layer added below.
            tmapStationMarkerItemLayer = layers.firstOrNull { layer -> layer is TMapMarkerItemLayer } as? TMapMarkerItemLayer
            tmapPlaceMarkerItemLayer = TMapMarkerItemLayer(MuffinApplication.appContext)

            // The float sets each layer's place in the map's layer order: 5.1 for the current
            // location and 9.9 for the place marker.
            addLayer(tmapCurrentLocationLayer, 5.1f)
            addLayer(tmapPlaceMarkerItemLayer, 9.9f)

            setOnClickListenerCallBack(onMarkerClickedListener)

            // Each scroll or zoom stop now reaches Dart as onMapMoveStopped.
            onDisableScrollWithZoomLevelListener = onMapMoveStoppedListener
        }

        // Registered after the layers exist, so handler calls that use them find the layers in
        // place.
        methodChannel.setMethodCallHandler(methodCallHandler)

        // report the initial map state once the map has settled
        MainScope().launch {
            // Calls the same listener directly after one second, so Dart receives the starting
            // zoom, center and distance without the user moving the map.
            delay(1_000L)
            onMapMoveStoppedListener.onDisableScrollWithZoomLevelEvent(tmapView.zoomLevel, tmapView.centerPoint)
        }
    }

    /**
     * The icon is read from the cache by station id when the item is built. If there is no entry,
     * the icon is null.
     */
    private fun makeTmapStationMarkerItem(evStationMarkerData: EvStationMarkerData): TMapMarkerItem {
        return TMapMarkerItem().apply {
            id = evStationMarkerData.markerId
            latitude = evStationMarkerData.latLng.latitude
            longitude = evStationMarkerData.latLng.longitude
            setPosition(0.5f, 1f)
            icon = evStationImageCache[evStationMarkerData.id]
        }
    }

    /**
     * Same fields as a station marker, but the bitmap comes from the decode in setPlaceMarker and
     * the item id is the place id.
     */
    private fun makeTmapPlaceMarkerItem(placeMarkerData: PlaceMarkerData, image: Bitmap): TMapMarkerItem {
        return TMapMarkerItem().apply {
            id = placeMarkerData.id
            latitude = placeMarkerData.latLng.latitude
            longitude = placeMarkerData.latLng.longitude
            setPosition(0.5f, 1f)
            icon = image
        }
    }
}
