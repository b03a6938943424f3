// Stand-in for the Flutter engine's MethodCall: one call arriving over a method channel.
package io.flutter.plugin.common;

/**
 * Flutter's MethodCall also has arguments(), argument(key) and hasArgument(key); this stub has
 * only the two fields.
 */
public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    if (method == null) {
      throw new IllegalArgumentException("method must not be null");
    }
    this.method = method;
    this.arguments = arguments;
  }

  @Override
  public String toString() {
    return "MethodCall(" + method + ", " + arguments + ")";
  }
}
