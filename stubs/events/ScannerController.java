// Stand-in for the Flutter embedding's event sink: each event goes to the listening Dart side.
package events;

public interface ScannerController {
  /**
   * Only success exists here; Flutter's EventSink also has error and endOfStream.
   */
  void success(Object event);
}
