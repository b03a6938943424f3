// Stand-in for com.skt.Tmap's TMapTapi: the bridge to the installed map app. It checks through the
// PackageManager whether the map app is installed and asks it for a route with an ACTION_VIEW
// intent to tmap://route?goalname=NAME&goalx=LONGITUDE&goaly=LATITUDE.
package com.skt.Tmap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class TMapTapi {
  /** Package names the map app is published under. */
  private static final String[] MAP_APP_PACKAGES = {"com.skt.tmap.ku", "com.skt.skaf.l001mtm091"};

  private final Context context;
  private volatile String authenticationKey;

  public TMapTapi(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context must not be null");
    }
    this.context = context;
  }

  public void setSKTMapAuthentication(String apiKey) {
    this.authenticationKey = apiKey;
  }

  public boolean isTmapApplicationInstalled() {
    return installedMapAppPackage() != null;
  }

  /**
   * Asks the installed map app for a route to the goal. Returns false, starting nothing, when no
   * key was set, the map app is not installed or it cannot be started.
   */
  public boolean invokeRoute(String goalName, float goalLongitude, float goalLatitude) {
    String key = authenticationKey;
    String mapAppPackage = installedMapAppPackage();
    if (key == null || key.isEmpty() || mapAppPackage == null) {
      return false;
    }
    Uri uri = new Uri.Builder()
        .scheme("tmap")
        .authority("route")
        .appendQueryParameter("goalname", goalName == null ? "" : goalName)
        .appendQueryParameter("goalx", Float.toString(goalLongitude))
        .appendQueryParameter("goaly", Float.toString(goalLatitude))
        .build();
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setPackage(mapAppPackage);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  private String installedMapAppPackage() {
    PackageManager packageManager = context.getPackageManager();
    for (String packageName : MAP_APP_PACKAGES) {
      try {
        packageManager.getPackageInfo(packageName, 0);
        return packageName;
      } catch (PackageManager.NameNotFoundException e) {
        // not installed under this name
      }
    }
    return null;
  }
}
