// Stand-in for the Flutter activity and its engine: it keeps the channels that the app registers and
// lets a caller play the Dart side (call a method on a channel, listen to an event channel).
package embedding;

import android.app.Activity;

import bridge.CallContext;

import handlers.CallHandler;
import handlers.StreamHandler;

import java.util.HashMap;
import java.util.Map;

import events.ScannerController;

import results.CallResult;

public class BaseActivity extends Activity {
  private final Map<String, CallHandler> callHandlers = new HashMap<>();
  private final Map<String, StreamHandler> streamHandlers = new HashMap<>();

  public void setMethodCallHandler(String channel, CallHandler handler) {
    callHandlers.put(channel, handler);
  }

  public void setStreamHandler(String channel, StreamHandler handler) {
    streamHandlers.put(channel, handler);
  }

  /** The Dart side calls {@code method} on {@code channel}; an unknown channel is not implemented. */
  public void invokeMethod(String channel, String method, Object arguments, CallResult result) {
    CallHandler handler = callHandlers.get(channel);
    if (handler == null) {
      result.notImplemented();
    } else {
      // Runs the handler at once with the caller's own arguments object; in Flutter a call arrives
      // encoded, so the handler gets a decoded copy.
      handler.onCall(new CallContext(method, arguments), result);
    }
  }

  /** The Dart side listens to {@code channel} with {@code events}, or cancels with null. */
  public void listen(String channel, ScannerController events) {
    StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      return;
    }
    if (events == null) {
      handler.onCancel(null);
    } else {
      handler.onListen(null, events);
    }
  }
}
