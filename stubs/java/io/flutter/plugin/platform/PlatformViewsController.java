// Stand-in for the Flutter engine's PlatformViewsController: owns the registry of platform-view
// factories.
package io.flutter.plugin.platform;

/**
 * Flutter's controller also places and disposes the views; this one only holds the registry.
 */
public class PlatformViewsController {
  private final PlatformViewRegistry registry = new PlatformViewRegistry();

  public PlatformViewsController() {
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }
}
