// Stand-in for the Flutter embedding's method-call result: the answer that goes back to the Dart side.
package results;

public interface CallResult {
  void success(Object result);

  void error(String code, String message, Object details);

  void notImplemented();
}
