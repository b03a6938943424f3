// Stand-in for com.skt.Tmap's TMapView: a map view that draws no map but keeps the map's state
// (centre, location point, rotation, zoom, layers) and projects coordinates to screen pixels with
// a Web-Mercator projection of 256-pixel tiles around the view's centre. Layers are drawn in
// order. Touches (or the pressAt/releaseAt/dragBy/endScroll hooks a test can call) report the
// markers under the finger to the click listener and, after a drag, the zoom and centre to the
// scroll listener.
package com.skt.Tmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.skt.Tmap.poi_item.TMapPOIItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TMapView extends View {
  private static final double TILE_SIZE = 256.0;
  private static final double MAX_LATITUDE = 85.05112878;
  private static final int MAXIMUM_ZOOM = 19;
  private static final int DEFAULT_MINIMUM_ZOOM = 6;
  private static final int DEFAULT_ZOOM = 15;
  /** The map starts centred on Seoul City Hall. */
  private static final double DEFAULT_LATITUDE = 37.5666103;
  private static final double DEFAULT_LONGITUDE = 126.9783882;
  /** Order of the marker-item layer every map view starts with. */
  private static final float MARKER_LAYER_ORDER = 5f;

  private volatile TMapPoint centerPoint = new TMapPoint(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
  private volatile TMapPoint locationPoint = new TMapPoint(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
  private volatile float mapRotation;
  private volatile int zoomLevel = DEFAULT_ZOOM;
  private volatile int minimumZoom = DEFAULT_MINIMUM_ZOOM;
  // Kept as set: the stand-in has no rotate gesture, no scroll animation and no tile server.
  private volatile boolean rotateEnabled;
  private volatile int scrollAnimationDuration;
  private volatile String apiKey;

  private final List<TMapLayer> layers = new CopyOnWriteArrayList<>();
  private final Map<TMapLayer, Float> layerOrders = new IdentityHashMap<>();
  private final MapControl map = new MapControl();

  private volatile OnClickListenerCallback clickListener;
  private volatile OnDisableScrollWithZoomLevelCallback onDisableScrollWithZoomLevelListener;

  private float touchDownX;
  private float touchDownY;
  private float lastTouchX;
  private float lastTouchY;
  private boolean dragging;

  public TMapView(Context context) {
    super(context);
    addLayer(new TMapMarkerItemLayer(context), MARKER_LAYER_ORDER);
  }

  public void setSKTMapApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public void setRotateEnable(boolean enable) {
    this.rotateEnabled = enable;
  }

  public void setScrollAnimation(int duration) {
    this.scrollAnimationDuration = duration;
  }

  public MapControl getMap() {
    return map;
  }

  /** Sets the zoom level (rounded, kept between the minimum zoom and 19); applied at once. */
  public void zoom(float level, boolean animate) {
    zoomLevel = clampZoom(Math.round(level));
    postInvalidate();
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public void setCenterPoint(double longitude, double latitude) {
    centerPoint = new TMapPoint(latitude, longitude);
    postInvalidate();
  }

  public TMapPoint getCenterPoint() {
    return centerPoint;
  }

  /** Latitude of the centre. */
  public double getLatitude() {
    return centerPoint.getLatitude();
  }

  /** Longitude of the centre. */
  public double getLongitude() {
    return centerPoint.getLongitude();
  }

  public void setLocationPoint(double longitude, double latitude) {
    locationPoint = new TMapPoint(latitude, longitude);
    postInvalidate();
  }

  public TMapPoint getLocationPoint() {
    return locationPoint;
  }

  /** Resets the rotation to north up. */
  public void setInitRotate() {
    mapRotation = 0f;
    postInvalidate();
  }

  /** Turns the map by the angle in degrees (clockwise on screen), adding to the rotation. */
  public void rotate(float degrees) {
    float rotation = (mapRotation + degrees) % 360f;
    if (rotation <= -180f) {
      rotation += 360f;
    } else if (rotation > 180f) {
      rotation -= 360f;
    }
    mapRotation = rotation;
    postInvalidate();
  }

  /** Test hook: the current rotation in degrees, in (-180, 180]. */
  public float getMapRotation() {
    return mapRotation;
  }

  /** The point under the view's top-left corner. */
  public TMapPoint getLeftTopPoint() {
    return screenToPoint(0f, 0f);
  }

  /** Screen x in pixels of the coordinate. */
  public int getMapXForPoint(double longitude, double latitude) {
    return (int) Math.round(project(longitude, latitude)[0]);
  }

  /** Screen y in pixels of the coordinate. */
  public int getMapYForPoint(double longitude, double latitude) {
    return (int) Math.round(project(longitude, latitude)[1]);
  }

  /** The layers, lowest order first; the first is the view's own marker-item layer. */
  public List<TMapLayer> getLayers() {
    return Collections.unmodifiableList(new ArrayList<>(layers));
  }

  /**
   * Adds the layer above every layer of lower or equal order (re-adding a layer moves it) and
   * calls its initLayer.
   */
  public void addLayer(TMapLayer layer, float order) {
    if (layer == null) {
      throw new IllegalArgumentException("layer must not be null");
    }
    synchronized (layerOrders) {
      if (layerOrders.remove(layer) != null) {
        layers.remove(layer);
      }
      int index = 0;
      while (index < layers.size() && layerOrders.get(layers.get(index)) <= order) {
        index++;
      }
      layers.add(index, layer);
      layerOrders.put(layer, order);
    }
    layer.initLayer(this);
    postInvalidate();
  }

  public void setOnClickListenerCallBack(OnClickListenerCallback listener) {
    this.clickListener = listener;
  }

  public OnDisableScrollWithZoomLevelCallback getOnDisableScrollWithZoomLevelListener() {
    return onDisableScrollWithZoomLevelListener;
  }

  public void setOnDisableScrollWithZoomLevelListener(
      OnDisableScrollWithZoomLevelCallback listener) {
    this.onDisableScrollWithZoomLevelListener = listener;
  }

  /**
   * Test hook: a finger goes down at the screen point. Layers get onTouchEvent from the top; if
   * none consumes it, the click listener's onPressEvent gets the markers under the point, topmost
   * first. Returns what consumed it said.
   */
  public boolean pressAt(float x, float y) {
    List<TMapLayer> snapshot = new ArrayList<>(layers);
    for (int i = snapshot.size() - 1; i >= 0; i--) {
      if (snapshot.get(i).onTouchEvent(new PointF(x, y))) {
        return true;
      }
    }
    OnClickListenerCallback listener = clickListener;
    if (listener == null) {
      return false;
    }
    return listener.onPressEvent(markersAt(x, y), new ArrayList<TMapPOIItem>(),
        screenToPoint(x, y), new PointF(x, y));
  }

  /**
   * Test hook: the finger is lifted at the screen point; the click listener's onPressUpEvent gets
   * the markers under it, topmost first.
   */
  public boolean releaseAt(float x, float y) {
    OnClickListenerCallback listener = clickListener;
    if (listener == null) {
      return false;
    }
    return listener.onPressUpEvent(markersAt(x, y), new ArrayList<TMapPOIItem>(),
        screenToPoint(x, y), new PointF(x, y));
  }

  /** Test hook: drags the map by the given pixels, moving the centre the opposite way. */
  public void dragBy(float dx, float dy) {
    TMapPoint newCenter = screenToPoint(getWidth() / 2f - dx, getHeight() / 2f - dy);
    centerPoint = newCenter;
    postInvalidate();
  }

  /** Test hook: a drag ends; the scroll listener gets the current zoom level and centre. */
  public void endScroll() {
    OnDisableScrollWithZoomLevelCallback listener = onDisableScrollWithZoomLevelListener;
    if (listener != null) {
      listener.onDisableScrollWithZoomLevelEvent(zoomLevel, centerPoint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        touchDownX = x;
        touchDownY = y;
        lastTouchX = x;
        lastTouchY = y;
        dragging = false;
        pressAt(x, y);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragging) {
          int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
          dragging = Math.hypot(x - touchDownX, y - touchDownY) > slop;
        }
        if (dragging) {
          dragBy(x - lastTouchX, y - lastTouchY);
          lastTouchX = x;
          lastTouchY = y;
        }
        return true;
      case MotionEvent.ACTION_UP:
        if (dragging) {
          dragBy(x - lastTouchX, y - lastTouchY);
        }
        releaseAt(x, y);
        if (dragging) {
          endScroll();
        } else {
          performClick();
        }
        dragging = false;
        return true;
      case MotionEvent.ACTION_CANCEL:
        if (dragging) {
          endScroll();
        }
        dragging = false;
        return true;
      default:
        return super.onTouchEvent(event);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    RectF screen = new RectF(0f, 0f, getWidth(), getHeight());
    RectF geographic = visibleBounds();
    for (TMapLayer layer : layers) {
      layer.draw(canvas, new RectF(layer.drawInScreenPixels() ? screen : geographic), false);
    }
  }

  private ArrayList<TMapMarkerItem> markersAt(float x, float y) {
    ArrayList<TMapMarkerItem> hits = new ArrayList<>();
    List<TMapLayer> snapshot = new ArrayList<>(layers);
    for (int i = snapshot.size() - 1; i >= 0; i--) {
      TMapLayer layer = snapshot.get(i);
      if (layer instanceof TMapMarkerItemLayer) {
        ((TMapMarkerItemLayer) layer).collectMarkersAt(this, x, y, hits);
      }
    }
    return hits;
  }

  private RectF visibleBounds() {
    float width = getWidth();
    float height = getHeight();
    TMapPoint[] corners = {
        screenToPoint(0f, 0f), screenToPoint(width, 0f),
        screenToPoint(0f, height), screenToPoint(width, height)
    };
    double west = Double.MAX_VALUE;
    double east = -Double.MAX_VALUE;
    double south = Double.MAX_VALUE;
    double north = -Double.MAX_VALUE;
    for (TMapPoint corner : corners) {
      west = Math.min(west, corner.getLongitude());
      east = Math.max(east, corner.getLongitude());
      south = Math.min(south, corner.getLatitude());
      north = Math.max(north, corner.getLatitude());
    }
    return new RectF((float) west, (float) north, (float) east, (float) south);
  }

  private int clampZoom(int level) {
    return Math.max(minimumZoom, Math.min(MAXIMUM_ZOOM, level));
  }

  private double worldSize() {
    return TILE_SIZE * Math.pow(2, zoomLevel);
  }

  private static double mercatorX(double longitude) {
    return (longitude + 180.0) / 360.0;
  }

  private static double mercatorY(double latitude) {
    double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    double sin = Math.sin(Math.toRadians(clamped));
    return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
  }

  /** Screen pixels {x, y} of a coordinate. */
  private double[] project(double longitude, double latitude) {
    TMapPoint center = centerPoint;
    double size = worldSize();
    double dx = (mercatorX(longitude) - mercatorX(center.getLongitude())) * size;
    double dy = (mercatorY(latitude) - mercatorY(center.getLatitude())) * size;
    double angle = Math.toRadians(mapRotation);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    return new double[] {
        getWidth() / 2.0 + dx * cos - dy * sin,
        getHeight() / 2.0 + dx * sin + dy * cos
    };
  }

  /** The coordinate under a screen point. */
  private TMapPoint screenToPoint(float x, float y) {
    TMapPoint center = centerPoint;
    double size = worldSize();
    double ux = x - getWidth() / 2.0;
    double uy = y - getHeight() / 2.0;
    double angle = Math.toRadians(mapRotation);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    double mx = mercatorX(center.getLongitude()) + (ux * cos + uy * sin) / size;
    double my = mercatorY(center.getLatitude()) + (-ux * sin + uy * cos) / size;
    double longitude = mx * 360.0 - 180.0;
    double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
    return new TMapPoint(latitude, longitude);
  }

  /** The map's settings, reached through getMap(). */
  public final class MapControl {
    private MapControl() {
    }

    /** Sets the lowest zoom level the map allows, zooming in if the map is below it. */
    public void setMinimumZoom(int zoom) {
      minimumZoom = Math.max(0, Math.min(MAXIMUM_ZOOM, zoom));
      zoomLevel = clampZoom(zoomLevel);
      postInvalidate();
    }
  }

  public interface OnClickListenerCallback {
    boolean onPressEvent(ArrayList<TMapMarkerItem> markerList, ArrayList<TMapPOIItem> poiList,
        TMapPoint point, PointF pointF);

    boolean onPressUpEvent(ArrayList<TMapMarkerItem> markerList, ArrayList<TMapPOIItem> poiList,
        TMapPoint point, PointF pointF);
  }

  public interface OnDisableScrollWithZoomLevelCallback {
    void onDisableScrollWithZoomLevelEvent(int zoom, TMapPoint centerPoint);
  }
}
