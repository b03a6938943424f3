// Stand-in for com.skt.Tmap's TMapLayer: something a TMapView draws over the map, in layer order.
// It is an interface because the app's layer class names it as a supertype without calling a
// constructor.
package com.skt.Tmap;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

public interface TMapLayer {
  /** Called when the layer is added to a map view. */
  void initLayer(TMapView mapView);

  /**
   * True if the layer wants the view's screen rectangle in draw(); false if it wants the visible
   * geographic bounds (left = west longitude, top = north latitude, right = east, bottom = south).
   */
  boolean drawInScreenPixels();

  void draw(Canvas canvas, RectF tmapBounds, boolean isNightMode);

  void destroyTMapLayer();

  /** A long press at a screen point; true if the layer consumed it. */
  boolean onLongPressEvent(PointF point);

  /** A press at a screen point; true if the layer consumed it. */
  boolean onTouchEvent(PointF point);
}
