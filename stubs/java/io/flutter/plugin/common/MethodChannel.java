// Stand-in for the Flutter engine's MethodChannel: a named channel over a DartExecutor. Handlers
// are kept by the executor per channel name, so every MethodChannel made with the same name over
// the same executor shares one handler; calls towards Dart are handed to the executor, which
// records them and answers them when a reply was set for that channel and method.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {
  private final DartExecutor messenger;
  private final String name;

  /**
   * Flutter's constructor takes any BinaryMessenger and an optional codec, while this one takes
   * only a DartExecutor and always uses the standard codec's transfer.
   */
  public MethodChannel(DartExecutor messenger, String name) {
    if (messenger == null || name == null) {
      throw new IllegalArgumentException("messenger and name must not be null");
    }
    this.messenger = messenger;
    this.name = name;
  }

  /** Registers the handler for calls from Dart on this channel; null removes it. */
  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMethodCallHandler(name, handler == null ? null : new IncomingHandler(handler));
  }

  public void invokeMethod(String method, Object arguments) {
    invokeMethod(method, arguments, null);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    Object sent = StandardMessageCodec.INSTANCE.transfer(arguments);
    // With a preset reply, the callback runs on the calling thread before invokeMethod returns; in
    // Flutter the reply comes later, on the platform thread.
    messenger.sendToDart(name, method, sent, callback == null ? null : new IncomingReply(callback));
  }

  /** The answer to one method call; exactly one of its methods is called, once. */
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  /**
   * Wraps a host handler: arguments arrive as decoded values, the reply may be given once, and a
   * handler that throws before replying answers with the error code "error".
   */
  private static final class IncomingHandler implements MethodCallHandler {
    private final MethodCallHandler handler;

    IncomingHandler(MethodCallHandler handler) {
      this.handler = handler;
    }

    @Override
    public void onMethodCall(MethodCall call, Result reply) {
      MethodCall decoded =
          new MethodCall(call.method, StandardMessageCodec.INSTANCE.transfer(call.arguments));
      SingleReply single = new SingleReply(reply);
      try {
        handler.onMethodCall(decoded, single);
      } catch (RuntimeException e) {
        if (single.replied.get()) {
          throw e;
        }
        // Flutter replies with the same code and message but also sends the exception's stack
        // trace; this stub sends none.
        single.error("error", e.getMessage(), null);
      }
    }
  }

  /** Sends a host reply towards Dart once, as the codec would carry it. */
  private static final class SingleReply implements Result {
    private final Result delegate;
    final AtomicBoolean replied = new AtomicBoolean();

    SingleReply(Result delegate) {
      this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
      Object sent = StandardMessageCodec.INSTANCE.transfer(result);
      markReplied();
      delegate.success(sent);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      Object sent = StandardMessageCodec.INSTANCE.transfer(errorDetails);
      markReplied();
      delegate.error(errorCode, errorMessage, sent);
    }

    @Override
    public void notImplemented() {
      markReplied();
      delegate.notImplemented();
    }

    private void markReplied() {
      if (!replied.compareAndSet(false, true)) {
        throw new IllegalStateException("Reply already submitted");
      }
    }
  }

  /** Hands a reply from Dart to the host's callback as decoded values. */
  private static final class IncomingReply implements Result {
    private final Result callback;

    IncomingReply(Result callback) {
      this.callback = callback;
    }

    @Override
    public void success(Object result) {
      callback.success(StandardMessageCodec.INSTANCE.transfer(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      callback.error(errorCode, errorMessage, StandardMessageCodec.INSTANCE.transfer(errorDetails));
    }

    @Override
    public void notImplemented() {
      callback.notImplemented();
    }
  }
}
