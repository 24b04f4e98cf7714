// Stand-in for the Flutter embedding's stream handler of an event channel.
package handlers;

import events.ScannerController;

public interface StreamHandler {
  void onListen(Object arguments, ScannerController events);

  void onCancel(Object arguments);
}
