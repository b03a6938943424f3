// Stand-in for the Flutter engine's RenderMode: how a Flutter UI would be rendered.
package io.flutter.embedding.android;

/**
 * Flutter's RenderMode also has an image value; this stub has only surface and texture.
 */
public enum RenderMode {
  surface,
  texture
}
