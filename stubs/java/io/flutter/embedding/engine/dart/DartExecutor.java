// Stand-in for the Flutter engine's DartExecutor: the engine's messenger. No Dart code runs; the
// executor keeps the method-call handlers the host registers per channel name, and lets a caller
// (a test) play the Dart side: call a host handler and read its reply, read every call the host
// made towards Dart, and set the replies Dart gives to those calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DartExecutor {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
  private final List<HostCall> hostCalls = new CopyOnWriteArrayList<>();
  private final Map<String, PresetReply> dartReplies = new ConcurrentHashMap<>();
  private volatile DartEntrypoint entrypoint;

  public DartExecutor() {
  }

  /** Starts the given entrypoint; an executor runs one entrypoint, later calls are ignored. */
  public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
    if (dartEntrypoint == null) {
      throw new IllegalArgumentException("dartEntrypoint must not be null");
    }
    synchronized (this) {
      if (entrypoint == null) {
        entrypoint = dartEntrypoint;
      }
    }
  }

  /** Test hook: whether an entrypoint has been executed. */
  public boolean isExecutingDart() {
    return entrypoint != null;
  }

  /** Used by MethodChannel: sets (or, with null, removes) the host handler of a channel. */
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /**
   * Used by MethodChannel: a call from the host towards Dart. It is recorded; when the host passed
   * a callback and a reply was set for this channel and method, the callback gets that reply at
   * once, otherwise it stays unanswered.
   */
  public void sendToDart(String channel, String method, Object arguments,
      MethodChannel.Result callback) {
    hostCalls.add(new HostCall(channel, method, arguments));
    if (callback == null) {
      return;
    }
    PresetReply reply = dartReplies.get(key(channel, method));
    if (reply != null) {
      reply.deliver(callback);
    }
  }

  /**
   * Test hook, Dart side: calls the host handler of the channel on the calling thread and returns
   * the reply, which may be filled in later if the handler answers asynchronously. A channel
   * without a handler answers notImplemented, as Dart would see a missing plugin.
   */
  public DartReply invokeHostMethod(String channel, String method, Object arguments) {
    DartReply reply = new DartReply();
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      reply.complete(DartReply.Kind.NOT_IMPLEMENTED, null, null, null, null);
      return reply;
    }
    handler.onMethodCall(new MethodCall(method, arguments), reply.asResult());
    return reply;
  }

  /** Test hook: every call the host made towards Dart, oldest first. */
  public List<HostCall> getHostCalls() {
    return new ArrayList<>(hostCalls);
  }

  /** Test hook: forgets the recorded host calls. */
  public void clearHostCalls() {
    hostCalls.clear();
  }

  /** Test hook: Dart answers later host calls of this channel and method with success(value). */
  public void setDartReply(String channel, String method, Object value) {
    dartReplies.put(key(channel, method),
        new PresetReply(DartReply.Kind.SUCCESS, value, null, null, null));
  }

  /** Test hook: Dart answers later host calls of this channel and method with an error. */
  public void setDartErrorReply(String channel, String method, String errorCode,
      String errorMessage, Object errorDetails) {
    dartReplies.put(key(channel, method),
        new PresetReply(DartReply.Kind.ERROR, null, errorCode, errorMessage, errorDetails));
  }

  /** Test hook: Dart answers later host calls of this channel and method with notImplemented. */
  public void setDartNotImplementedReply(String channel, String method) {
    dartReplies.put(key(channel, method),
        new PresetReply(DartReply.Kind.NOT_IMPLEMENTED, null, null, null, null));
  }

  /** Test hook: forgets the replies set for host calls. */
  public void clearDartReplies() {
    dartReplies.clear();
  }

  private static String key(String channel, String method) {
    return channel + '\u0000' + method;
  }

  /** The Dart entrypoint to run. */
  public static final class DartEntrypoint {
    private final String functionName;

    private DartEntrypoint(String functionName) {
      this.functionName = functionName;
    }

    public static DartEntrypoint createDefault() {
      return new DartEntrypoint("main");
    }

    @Override
    public String toString() {
      return "DartEntrypoint(" + functionName + ")";
    }
  }

  /** A call the host made towards Dart. */
  public static final class HostCall {
    public final String channel;
    public final String method;
    public final Object arguments;

    HostCall(String channel, String method, Object arguments) {
      this.channel = channel;
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public String toString() {
      return "HostCall(" + channel + ", " + method + ", " + arguments + ")";
    }
  }

  /** What Dart received as the answer to one call into the host. */
  public static final class DartReply {
    public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED }

    private final CountDownLatch answered = new CountDownLatch(1);
    private volatile Kind kind;
    private volatile Object value;
    private volatile String errorCode;
    private volatile String errorMessage;
    private volatile Object errorDetails;

    DartReply() {
    }

    public boolean isAnswered() {
      return kind != null;
    }

    /** Waits up to the timeout for the answer; returns whether it arrived. */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
      return answered.await(timeout, unit);
    }

    /** SUCCESS, ERROR or NOT_IMPLEMENTED; null while unanswered. */
    public Kind getKind() {
      return kind;
    }

    public Object getValue() {
      return value;
    }

    public String getErrorCode() {
      return errorCode;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public Object getErrorDetails() {
      return errorDetails;
    }

    private synchronized void complete(Kind kind, Object value, String errorCode,
        String errorMessage, Object errorDetails) {
      if (this.kind != null) {
        throw new IllegalStateException("Reply already submitted");
      }
      this.value = value;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
      this.kind = kind;
      answered.countDown();
    }

    private MethodChannel.Result asResult() {
      return new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          complete(Kind.SUCCESS, result, null, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
          complete(Kind.ERROR, null, code, message, details);
        }

        @Override
        public void notImplemented() {
          complete(Kind.NOT_IMPLEMENTED, null, null, null, null);
        }
      };
    }

    @Override
    public String toString() {
      if (kind == null) {
        return "DartReply(unanswered)";
      }
      switch (kind) {
        case SUCCESS:
          return "DartReply(success: " + value + ")";
        case ERROR:
          return "DartReply(error: " + errorCode + ", " + errorMessage + ", " + errorDetails + ")";
        default:
          return "DartReply(notImplemented)";
      }
    }
  }

  private static final class PresetReply {
    private final DartReply.Kind kind;
    private final Object value;
    private final String errorCode;
    private final String errorMessage;
    private final Object errorDetails;

    PresetReply(DartReply.Kind kind, Object value, String errorCode, String errorMessage,
        Object errorDetails) {
      this.kind = kind;
      this.value = value;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.errorDetails = errorDetails;
    }

    void deliver(MethodChannel.Result callback) {
      switch (kind) {
        case SUCCESS:
          callback.success(value);
          break;
        case ERROR:
          callback.error(errorCode, errorMessage, errorDetails);
          break;
        default:
          callback.notImplemented();
          break;
      }
    }
  }
}
