// Stand-in for the Flutter embedding's callback that learns whether the framework handled a key event.
package keys;

public interface KeyHandledCallback {
  void onHandled(boolean handled);
}
