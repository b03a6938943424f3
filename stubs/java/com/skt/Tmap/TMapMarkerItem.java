// Stand-in for com.skt.Tmap's TMapMarkerItem: a marker with an id, a position and an icon.
package com.skt.Tmap;

import android.graphics.Bitmap;

public class TMapMarkerItem {
  private String id;
  private double latitude;
  private double longitude;
  private Bitmap icon;
  private float anchorX = 0.5f;
  private float anchorY = 0.5f;

  public TMapMarkerItem() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public Bitmap getIcon() {
    return icon;
  }

  public void setIcon(Bitmap icon) {
    this.icon = icon;
  }

  /**
   * Sets which point of the icon sits on the marker's coordinate, as fractions of the icon's width
   * and height: (0.5, 1) is the bottom centre. The default is the centre.
   */
  public void setPosition(float dx, float dy) {
    this.anchorX = dx;
    this.anchorY = dy;
  }

  float anchorX() {
    return anchorX;
  }

  float anchorY() {
    return anchorY;
  }

  @Override
  public String toString() {
    return "TMapMarkerItem(" + id + ", lat=" + latitude + ", lon=" + longitude + ")";
  }
}
