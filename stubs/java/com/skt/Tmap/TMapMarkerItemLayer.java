// Stand-in for com.skt.Tmap's TMapMarkerItemLayer: a layer of markers kept in mMarkerItems by id.
// It draws each marker's icon at the marker's screen position; a marker is hit by a press inside
// its icon (or, without an icon, inside a 24dp square around its anchor).
package com.skt.Tmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TMapMarkerItemLayer implements TMapLayer {
  private static final float ICONLESS_MARKER_DP = 24f;

  /** The markers by id, in insertion order; later markers are drawn above earlier ones. */
  public final Map<String, TMapMarkerItem> mMarkerItems =
      Collections.synchronizedMap(new LinkedHashMap<String, TMapMarkerItem>());

  private final float density;
  private volatile TMapView mapView;

  public TMapMarkerItemLayer(Context context) {
    this.density = context == null ? 1f : context.getResources().getDisplayMetrics().density;
  }

  @Override
  public void initLayer(TMapView mapView) {
    this.mapView = mapView;
  }

  @Override
  public boolean drawInScreenPixels() {
    return true;
  }

  @Override
  public void draw(Canvas canvas, RectF tmapBounds, boolean isNightMode) {
    TMapView view = mapView;
    if (view == null || canvas == null) {
      return;
    }
    for (TMapMarkerItem marker : snapshot()) {
      Bitmap icon = marker.getIcon();
      if (icon == null) {
        continue;
      }
      RectF box = screenBox(view, marker);
      canvas.drawBitmap(icon, box.left, box.top, null);
    }
  }

  /** Clears the markers and detaches the layer from its map view. */
  @Override
  public void destroyTMapLayer() {
    mMarkerItems.clear();
    mapView = null;
  }

  @Override
  public boolean onLongPressEvent(PointF point) {
    return false;
  }

  @Override
  public boolean onTouchEvent(PointF point) {
    return false;
  }

  /** Adds the markers under the screen point to hits, topmost first. */
  void collectMarkersAt(TMapView view, float x, float y, List<TMapMarkerItem> hits) {
    List<TMapMarkerItem> markers = snapshot();
    for (int i = markers.size() - 1; i >= 0; i--) {
      TMapMarkerItem marker = markers.get(i);
      if (screenBox(view, marker).contains(x, y)) {
        hits.add(marker);
      }
    }
  }

  private List<TMapMarkerItem> snapshot() {
    synchronized (mMarkerItems) {
      List<TMapMarkerItem> markers = new ArrayList<>();
      for (TMapMarkerItem marker : mMarkerItems.values()) {
        if (marker != null) {
          markers.add(marker);
        }
      }
      return markers;
    }
  }

  private RectF screenBox(TMapView view, TMapMarkerItem marker) {
    Bitmap icon = marker.getIcon();
    float width = icon == null ? ICONLESS_MARKER_DP * density : icon.getWidth();
    float height = icon == null ? ICONLESS_MARKER_DP * density : icon.getHeight();
    float x = view.getMapXForPoint(marker.getLongitude(), marker.getLatitude());
    float y = view.getMapYForPoint(marker.getLongitude(), marker.getLatitude());
    float left = x - width * marker.anchorX();
    float top = y - height * marker.anchorY();
    return new RectF(left, top, left + width, top + height);
  }
}
