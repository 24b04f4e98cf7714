// Stand-in for the Flutter embedding's handler of the engine's reply to a key event.
package handlers;

public interface ReplyHandler {
  void onReply(Object message);
}
