// Stand-in for the Flutter engine's NavigationChannel: the engine's "flutter/navigation" method
// channel. Its calls go to Dart like any other host call, so a test reads them from the
// DartExecutor's recorded host calls.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

public class NavigationChannel {
  private final MethodChannel channel;

  public NavigationChannel(DartExecutor dartExecutor) {
    // Flutter builds this channel with the JSON method codec, while here the argument goes through
    // the standard codec's transfer.
    this.channel = new MethodChannel(dartExecutor, "flutter/navigation");
  }

  public void setInitialRoute(String initialRoute) {
    channel.invokeMethod("setInitialRoute", initialRoute);
  }
}
