package com.sk.muffin.flutter

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Client method channels for flutter engine.
 */
class ClientMethodChannels(private val engine: FlutterEngine) {

  // Method channel for navigation
  private val navigationChannel: MethodChannel =
    MethodChannel(engine.dartExecutor, CHANNEL_NAVIGATION)

  // Method channel for notification
  private val notificationChannel: MethodChannel =
    MethodChannel(engine.dartExecutor, CHANNEL_NOTIFICATION)

  // Method channel for splash
  private val splashChannel: MethodChannel =
    MethodChannel(engine.dartExecutor, CHANNEL_SPLASH)


  /**
   * On notification received.
   *
   */
  fun onNotificationReceived() {

    // Arguments are null and no result callback is given, so Dart-side replies and errors are not
    // seen here.
    notificationChannel.invokeMethod(NotificationMethod.ON_NOTIFICATION_RECEIVED.methodName, null)
  }

  /**
   * On splash finished.
   */
  fun onSplashFinished() {

    splashChannel.invokeMethod(SplashMethod.ON_SPLASH_FINISHED.methodName, null)
  }

  /**
   * Navigate to the [String] route.
   *
   * @param routeWithParams [String] route
   */
  fun navigateRoute(routeWithParams: String) {

    // Route and its params travel as a single string, passed through unchanged.
    navigationChannel.invokeMethod(NavigationMethod.NAVIGATE_ROUTE.methodName, routeWithParams)
  }

  /**
   * Push to the [String] route.
   *
   * @param routeWithParams [String] route
   */
  fun pushRoute(routeWithParams: String) {

    navigationChannel.invokeMethod(NavigationMethod.PUSH_ROUTE.methodName, routeWithParams)
  }

  /**
   * Method call for notification channel
   */
  private enum class NotificationMethod(val methodName: String) {

    // When the notification is received from the native side
    ON_NOTIFICATION_RECEIVED("onNotificationReceived");
  }

  /**
   * Method call for splash channel
   */
  private enum class SplashMethod(val methodName: String) {

    // When the splash screen is finished from the native side
    ON_SPLASH_FINISHED("onSplashFinished");
  }

  /**
   * Method call for navigation channel
   */
  private enum class NavigationMethod(val methodName: String) {

    // Push to the route
    PUSH_ROUTE("pushRoute"),

    // Navigate to the route
    NAVIGATE_ROUTE("navigateRoute");
  }

  /**
   * Channel names must match the Dart side exactly, or calls reach no handler.
   */
  companion object {

    // Channel prefix
    private const val CHANNEL_PREFIX = "com.sk.muffin.flutter"

    // Channel for notification
    private const val CHANNEL_NOTIFICATION = "$CHANNEL_PREFIX/notification"

    // Channel for splash
    private const val CHANNEL_SPLASH = "$CHANNEL_PREFIX/splash"

    // Channel for navigation
    private const val CHANNEL_NAVIGATION = "$CHANNEL_PREFIX/navigation"
  }
}
