// Stand-in for the Flutter engine's PlatformViewRegistry: keeps platform-view factories by view
// type, and makes a registered type's view when asked, as Dart asks when it shows that view.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flutter's PlatformViewRegistry is an interface with only registerViewFactory; this stub is a
 * class and adds createView.
 */
public class PlatformViewRegistry {
  private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

  PlatformViewRegistry() {
  }

  /** Registers the factory; returns false, keeping the first one, if the type already has one. */
  public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
    if (viewTypeId == null || factory == null) {
      throw new IllegalArgumentException("viewTypeId and factory must not be null");
    }
    return factories.putIfAbsent(viewTypeId, factory) == null;
  }

  /**
   * Test hook, Dart side: creates a view of the registered type with the given id and creation
   * arguments. Throws IllegalStateException when no factory is registered for the type.
   */
  public PlatformView createView(String viewTypeId, Context context, int viewId, Object args) {
    PlatformViewFactory factory = factories.get(viewTypeId);
    if (factory == null) {
      throw new IllegalStateException("No platform view factory registered for '" + viewTypeId + "'");
    }
    return factory.create(context, viewId, args);
  }
}
