/*
 * Answers only the "getDeviceInfo" call, replying with a map of build fields (manufacturer, model,
 * brand, device, SDK level boxed as Integer, and release string); any other call target is
 * reported as not implemented.
 */
package app.channel;

import android.os.Build;

import bridge.CallContext;

import results.CallResult;

import handlers.CallHandler;

import collections.MapUtils;

import tuples.Pair;

public final class DeviceInfoHandler implements CallHandler {
  @Override
  public void onCall(CallContext call, CallResult result) {
    if ("getDeviceInfo".equals(call.target)) {
      result.success(
        MapUtils.mapOf(
          new Pair("manufacturer", Build.MANUFACTURER),
          new Pair("model", Build.MODEL),
          new Pair("brand", Build.BRAND),
          new Pair("device", Build.DEVICE),
          new Pair("sdkInt", Integer.valueOf(Build.VERSION.SDK_INT)),
          new Pair("release", Build.VERSION.RELEASE)
        )
      );
    } else {
      result.notImplemented();
    }
  }
}
