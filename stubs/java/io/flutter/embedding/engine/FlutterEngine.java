// Stand-in for the Flutter engine's FlutterEngine: holds the DartExecutor (the messenger that
// method channels use), the platform-view controller and the navigation channel. No Dart VM runs.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
  private final DartExecutor dartExecutor;
  private final PlatformViewsController platformViewsController;
  private final NavigationChannel navigationChannel;

  /**
   * Flutter's constructor also loads the native engine and creates its other system channels; this
   * one builds only these three objects.
   */
  public FlutterEngine(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context must not be null");
    }
    this.dartExecutor = new DartExecutor();
    this.platformViewsController = new PlatformViewsController();
    this.navigationChannel = new NavigationChannel(dartExecutor);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public NavigationChannel getNavigationChannel() {
    return navigationChannel;
  }
}
