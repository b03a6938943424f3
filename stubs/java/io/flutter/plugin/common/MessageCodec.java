// Stand-in for the Flutter engine's MessageCodec: the type of a codec handed to a platform-view
// factory. Values move in-process here, so the interface has no members.
package io.flutter.plugin.common;

/**
 * Flutter's MessageCodec declares encodeMessage and decodeMessage for ByteBuffer messages.
 */
public interface MessageCodec<T> {
}
