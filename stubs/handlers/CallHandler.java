// Stand-in for the Flutter embedding's method-call handler of a method channel.
package handlers;

import bridge.CallContext;

import results.CallResult;

public interface CallHandler {
  void onCall(CallContext call, CallResult result);
}
