/*
 * Routes named native calls to one of two groups picked by kind: kind 0 handles app version,
 * install permission, APK installation and cache path for an activity held in a call context;
 * other kinds handle barcode scanning, beep feedback and hardware scanner setup by reading and
 * writing the main activity's fields. onReply turns the handled flag of a key-event reply into a
 * callback. Every call path answers its result once, except scan, which parks the result on the
 * activity.
 */
package app.channel;

import keys.KeyHandledCallback;

import strings.StringUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import bridge.CallContext;

import com.evlavex.inventario.MainActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import results.CallResult;

import handlers.CallHandler;
import handlers.ReplyHandler;

import collections.MapUtils;

import tuples.Pair;

public final class NativeCallHandler implements CallHandler, ReplyHandler {
  /**
   * The type of owner must match its use: a CallContext whose target is an Activity for kind 0, a
   * MainActivity for other kinds, and a NativeCallHandler wrapping a KeyHandledCallback for
   * onReply; otherwise the casts throw ClassCastException.
   */
  public NativeCallHandler(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onCall(CallContext call, CallResult result) {
    switch (kind) {
      case 0:
        final CallContext plugin = (CallContext) owner;
        final Activity activity = (Activity) plugin.target;
        final String method = (String) call.target;
        if (method != null) {
          switch (method) {
            case "appInfo":
              try {
                final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                // API 28 and later give the full long version code; older releases give the int
                // field, widened to long.
                final long versionCode =
                  Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                  ? packageInfo.getLongVersionCode()
                  : packageInfo.versionCode;

                result.success(
                  MapUtils.mapOf(
                    new Pair("packageName", activity.getPackageName()),
                    new Pair("versionCode", versionCode),
                    new Pair("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName)
                  )
                );
              } catch (Exception e) {
                // Any failure, such as the package not being found, becomes an APP_INFO error with
                // the exception message as details.
                result.error("APP_INFO", "No se pudo leer la versión instalada.", e.getMessage());
              }
              return;

            case "requestInstallPermission":
              // If installing is already allowed the reply is true at once; otherwise the settings
              // screen for this package opens and the reply is false, since the user grants it
              // later there and callers must ask again through canInstallPackages.
              if (plugin.canInstallPackages()) {
                result.success(true);
              } else {
                try {
                  activity.startActivity(
                    new Intent(
                      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + activity.getPackageName())
                    )
                  );
                  result.success(false);
                } catch (Exception e) {
                  result.error("INSTALL_PERMISSION", "No se pudo abrir el permiso de instalación.", e.getMessage());
                }
              }
              return;

            case "canInstallPackages":
              result.success(plugin.canInstallPackages());
              return;

            case "installApk":
              final String path = (String) call.argument("path");
              // The permission check runs first, so a missing path still reports
              // INSTALL_PERMISSION_REQUIRED when installing is not allowed.
              if (!plugin.canInstallPackages()) {
                result.error("INSTALL_PERMISSION_REQUIRED", "Android requiere autorizar la instalación desde esta aplicación.", null);
                return;
              }
              if (path == null || StringUtils.isBlank(path)) {
                result.error("INVALID_APK", "No se recibió el archivo APK.", null);
                return;
              }
              try {
                // The file and both cache directories are made canonical, resolving symlinks and
                // dot segments, so a path like cache/../other.apk is judged by where it really
                // points.
                final File apk = new File(path).getCanonicalFile();
                final File cacheDirectory = activity.getCacheDir().getCanonicalFile();
                final File externalCacheDirectory = activity.getExternalCacheDir();
                final File externalCacheDirectoryFile = externalCacheDirectory == null ? null : externalCacheDirectory.getCanonicalFile();
                // only APKs inside the app's own cache directories may be installed
                final boolean insideCache =
                  CallContext.isInside(apk, cacheDirectory) ||
                  (externalCacheDirectoryFile != null && CallContext.isInside(apk, externalCacheDirectoryFile));
                final String name = apk.getName();
                // Example: update.APK gives extension APK, lowered to apk, which passes; a name
                // with no dot gives an empty extension and is rejected.
                final int lastDot = name.lastIndexOf('.', StringUtils.lastIndex(name));
                final String extension = lastDot == -1 ? "" : name.substring(lastDot + 1, name.length());
                final String lower = extension.toLowerCase(Locale.ROOT);
                if (!insideCache || !apk.isFile() || !lower.equals("apk")) {
                  result.error("INVALID_APK", "El archivo APK no es válido.", null);
                  return;
                }

                // The authority must match a file provider declared for this package; a file
                // outside that provider's configured paths makes this throw, reported below as
                // INSTALL_FAILED.
                final Uri uri = FileProvider.getUriForFile(
                  activity,
                  activity.getPackageName() + ".fileprovider",
                  apk
                );
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // If no app handles the package-archive view intent, nothing starts and the reply
                // is an error instead of success.
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                  result.error("INSTALLER_UNAVAILABLE", "Android no encontró un instalador.", null);
                } else {
                  activity.startActivity(intent);
                  result.success(true);
                }
              } catch (Exception e) {
                result.error("INSTALL_FAILED", "No se pudo abrir el instalador.", e.getMessage());
              }
              return;

            case "cacheDir":
              result.success(activity.getCacheDir().getAbsolutePath());
              return;
          }
        }

        result.notImplemented();
        return;

      default:
        final MainActivity mainActivity = (MainActivity) owner;
        final String scannerMethod = (String) call.target;
        if (scannerMethod != null) {
          switch (scannerMethod) {
            case "scan":
              // Only one scan may wait at a time; the slot stays taken while pendingResult is
              // non-null, and nothing here clears it.
              if (mainActivity.pendingResult != null) {
                result.error(
                  "SCAN_IN_PROGRESS",
                  "Ya existe un escaneo en progreso.",
                  null
                );
                return;
              }

              // The result is stored before either branch so the slot is held whether scanning
              // starts now or after the camera permission prompt; this method never answers it.
              mainActivity.pendingResult = result;
              if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                mainActivity.startBarcodeScan();
              } else {
                mainActivity.awaitingPermission = true;
                ActivityCompat.requestPermissions(mainActivity, new String[] { Manifest.permission.CAMERA }, mainActivity.CAMERA_PERMISSION_REQUEST);
              }
              return;

            case "feedback":
              String feedbackKind = (String) call.argument("kind");
              // A missing kind counts as ok; any value other than error plays the short beep.
              if (feedbackKind == null) feedbackKind = "ok";
              try {
                // The tone generator is created once, at volume 85 on the notification stream, and
                // kept on the activity for later calls.
                ToneGenerator toneGenerator = mainActivity.toneGenerator;
                if (toneGenerator == null) {
                  toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
                  mainActivity.toneGenerator = toneGenerator;
                }
                if (feedbackKind.equals("error")) {
                  toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 300);
                } else {
                  toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
                }
              } catch (Exception ignored) {
              }
              // Replies true even when creating or playing the tone threw, since those exceptions
              // are swallowed.
              result.success(true);
              return;

            case "configureHardware":
              String configuredAction = (String) call.argument("action");
              mainActivity.customScanAction = StringUtils.trim(configuredAction == null ? "" : configuredAction).toString();
              String configuredExtra = (String) call.argument("extra");
              mainActivity.scanExtra = StringUtils.trim(configuredExtra == null ? "" : configuredExtra).toString();
              Boolean configuredAuto = (Boolean) call.argument("auto");
              mainActivity.autoScan = configuredAuto == null ? true : configuredAuto.booleanValue();
              // The receiver is unregistered and the flag cleared before registering again, so the
              // new action and extra take effect without a double registration; unregister
              // failures are ignored.
              if (mainActivity.receiverRegistered) {
                try {
                  mainActivity.unregisterReceiver(mainActivity.scanReceiver);
                } catch (Exception ignored) {
                }
                mainActivity.receiverRegistered = false;
              }
              mainActivity.registerScanReceiver();
              if (mainActivity.autoScan) {
                mainActivity.configureVendorScanner();
              } else {
                mainActivity.releaseHoneywellScanner();
              }
              result.success(true);
              return;
          }
        }

        result.notImplemented();
        return;
    }
  }

  @Override
  public void onReply(Object message) {
    final NativeCallHandler owner = (NativeCallHandler) this.owner;
    // A null message, or one whose handled key is missing or not boolean, leaves the event
    // reported as unhandled.
    boolean isEventHandled = false;

    if (message != null) {
      try {
        isEventHandled = ((JSONObject) message).getBoolean("handled");
      } catch (JSONException e) {
        Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
      }
    }

    ((KeyHandledCallback) owner.owner).onHandled(isEventHandled);
  }

  /**
   * Selects the call group onCall serves: 0 for app and install calls, anything else for scanner
   * calls.
   */
  public final int kind;
  public final Object owner;
}
