/*
 * Drives MainActivity through BaseActivity's entry points under Robolectric. start builds a
 * resumed activity, call plays a Dart method call and returns the Answer that records the reply,
 * and broadcast sends an intent and idles the main looper so receivers run before the assertions.
 * The tests cover the camera scan with its permission request, tone feedback, scanner broadcasts,
 * per-manufacturer setup, device and app info, and APK installation checks. Replies are compared
 * as Answer's text, such as success and the result, or error with code, message and details.
 */
package com.evlavex.inventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

/** The calls and events of the app's channels, made as the Dart side makes them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Method channel names as the Dart side uses them; the event channel name is written inline
   * where a test listens.
   */
  private static final String SCANNER = "odoo_pda_app/barcode_scanner";
  private static final String APP = "odoo_pda_app/app";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Scanner events in arrival order; JUnit makes a new instance per test, so each test starts
   * empty.
   */
  private final List<Object> events = new ArrayList<>();

  private void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private Launcher.Answer call(String channel, String method, Object arguments) {
    // The Answer comes back before any reply, so its text stays null until the activity answers.
    final Launcher.Answer answer = new Launcher.Answer(null);
    activity.invokeMethod(channel, method, arguments, answer);
    return answer;
  }

  private ShadowApplication app() {
    return shadowOf(activity.getApplication());
  }

  private void broadcast(Intent intent) {
    activity.getApplication().sendBroadcast(intent);
    // Receivers run only when the main looper idles, so without this they would not have run
    // before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Actions of every broadcast recorded on the application, in order, including ones the test sent
   * itself.
   */
  private List<String> sentActions() {
    final List<String> actions = new ArrayList<>();
    for (Intent intent : app().getBroadcastIntents()) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  @Test
  public void scanStartsCaptureAndAnswersItsCode() {
    start();
    // With the camera already granted, scan goes straight to the capture screen without a
    // permission request.
    app().grantPermissions(Manifest.permission.CAMERA);
    final Launcher.Answer first = call(SCANNER, "scan", null);
    final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The same request code that ScanBuilder fixes.
    assertEquals(49374, started.requestCode);
    assertEquals(EvlavexCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
    assertEquals("Escanear", started.intent.getStringExtra("PROMPT_MESSAGE"));
    assertTrue(started.intent.getBooleanExtra("ASSUME_GS1", false));
    assertFalse(started.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));

    // A second scan while the first is pending fails at once, and the first answer is still empty.
    assertEquals("error SCAN_IN_PROGRESS Ya existe un escaneo en progreso. null", call(SCANNER, "scan", null).text);
    assertNull(first.text);
    // Returning a result for the first intent answers the first call with the SCAN_RESULT text.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "7501031311309"));
    assertEquals("success 7501031311309", first.text);

    final Launcher.Answer cancelled = call(SCANNER, "scan", null);
    // A cancelled capture is not an error: the call succeeds with null.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("success null", cancelled.text);
  }

  @Test
  public void scanAsksForTheCameraAndAnswersDenied() {
    start();
    final Launcher.Answer denied = call(SCANNER, "scan", null);
    final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The camera request uses its own request code, distinct from the capture one.
    assertEquals(1101, request.requestCode);
    assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    Launcher.answerPermission(activity, false);
    assertEquals("error CAMERA_DENIED Permiso de cámara denegado. null", denied.text);

    // After a denial, a new scan asks again, and a grant then starts the capture screen with the
    // capture request code.
    call(SCANNER, "scan", null);
    Launcher.answerPermission(activity, true);
    assertEquals(49374, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void captureScreenOpensWithTheZxingLayout() {
    final Intent intent = new Intent("com.google.zxing.client.android.SCAN").putExtra("PROMPT_MESSAGE", "Escanear");
    // The capture screen builds on its own from a plain scan intent, and its layout must contain
    // ZXing's barcode view.
    final Activity screen = Robolectric.buildActivity(EvlavexCaptureActivity.class, intent).setup().get();
    assertNotNull(screen.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner));
  }

  @Test
  public void feedbackPlaysNackForErrorsAndABeepOtherwise() {
    start();
    // Played tones are kept statically across tests, so the list is reset before counting.
    ShadowToneGenerator.reset();
    assertEquals("success true", call(SCANNER, "feedback", Map.of("kind", "error")).text);
    final ToneGenerator generator = activity.toneGenerator;
    assertEquals("success true", call(SCANNER, "feedback", null).text);
    // Later feedback reuses the same ToneGenerator, and destroy releases it, leaving the field
    // null.
    assertSame(generator, activity.toneGenerator);
    final List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
    assertEquals(ToneGenerator.TONE_PROP_NACK, tones.get(0).type());
    assertEquals(300, tones.get(0).duration().toMillis());
    assertEquals(ToneGenerator.TONE_PROP_BEEP, tones.get(1).type());
    assertEquals(120, tones.get(1).duration().toMillis());
    controller.pause().stop().destroy();
    assertNull(activity.toneGenerator);
  }

  @Test
  public void scannerBroadcastReachesTheListeningDartSide() {
    start();
    activity.listen("odoo_pda_app/scanner_events", events::add);
    // The first registered receiver's filter lists twelve actions before any custom action is
    // added; configureHardware later makes it thirteen.
    assertEquals(12, app().getRegisteredReceivers().get(0).intentFilter.countActions());
    broadcast(new Intent("nlscan.action.SCANNER_RESULT").putExtra("SCAN_BARCODE1", "7790070012050"));
    // A blank value in one listed extra is skipped, and the barcode extra still gives A-1.
    broadcast(new Intent("scan.rcv.message").putExtra("barocode", " ").putExtra("barcode", "A-1"));
    // An extra that is not listed for the action gives no event.
    broadcast(new Intent("com.scanner.broadcast").putExtra("other", "B-2"));
    assertEquals(List.of("7790070012050", "A-1"), events);

    // A broadcast while paused gives no event, and neither does one after the listener is
    // cancelled with null, so only the first two events remain.
    controller.pause();
    broadcast(new Intent("com.scanner.broadcast").putExtra("data", "C-3"));
    controller.resume();
    activity.listen("odoo_pda_app/scanner_events", null);
    broadcast(new Intent("com.scanner.broadcast").putExtra("data", "D-4"));
    assertEquals(2, events.size());
  }

  @Test
  public void configureHardwareAddsTheCustomActionAndExtra() {
    start();
    activity.listen("odoo_pda_app/scanner_events", events::add);
    // Spaces around the action are expected to be trimmed, since a broadcast with the bare action
    // is accepted.
    assertEquals("success true", call(SCANNER, "configureHardware", Map.of("action", " com.example.SCAN ", "extra", "code")).text);
    assertEquals(13, app().getRegisteredReceivers().get(0).intentFilter.countActions());
    broadcast(new Intent("com.example.SCAN").putExtra("code", "A-100"));
    // With both the listed and the configured extra present, the configured one wins, because
    // ScanReceiver tries it first.
    broadcast(new Intent("com.scanner.broadcast").putExtra("data", "B-200").putExtra("code", "C-300"));
    assertEquals(List.of("A-100", "C-300"), events);
  }

  @Test
  public void zebraGetsOneProfileAndHoneywellIsClaimedAndReleased() {
    // For this manufacturer, a pause and resume must still leave exactly one configuration
    // broadcast.
    ShadowBuild.setManufacturer("Zebra Technologies");
    start();
    controller.pause().resume();
    assertEquals(List.of("com.symbol.datawedge.api.ACTION"), sentActions());
    // The second plugin entry of the nested configuration bundle must name the app's own scan
    // action.
    final List<Bundle> plugins = app().getBroadcastIntents().get(0)
        .getBundleExtra("com.symbol.datawedge.api.SET_CONFIG").getParcelableArrayList("PLUGIN_CONFIG");
    assertEquals("com.evlavex.inventario.SCAN", plugins.get(1).getBundle("PARAM_LIST").getString("intent_action"));
    controller.pause().stop().destroy();

    // Broadcast records stay on the application across both starts, so they are cleared before the
    // second manufacturer.
    app().clearBroadcastIntents();
    ShadowBuild.setManufacturer("Honeywell");
    start();
    controller.pause();
    // Four broadcasts are expected across resume, pause and the two configureHardware calls,
    // alternating claim and release.
    call(SCANNER, "configureHardware", Map.of("auto", true));
    call(SCANNER, "configureHardware", Map.of("auto", false));
    assertEquals(List.of("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER",
        "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER", "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER"), sentActions());
  }

  @Test
  public void deviceInfoAnswersBuildFields() {
    start();
    // value holds the raw map from success; the key list comparison checks its insertion order.
    final Map info = (Map) call("odoo_pda_app/device", "getDeviceInfo", null).value;
    assertEquals(Integer.valueOf(Build.VERSION.SDK_INT), info.get("sdkInt"));
    assertEquals(Build.MODEL, info.get("model"));
    assertEquals(List.of("manufacturer", "model", "brand", "device", "sdkInt", "release"), new ArrayList<>(info.keySet()));
    // Methods the channel does not handle answer notImplemented.
    assertEquals("notImplemented", call("odoo_pda_app/device", "getBatteryLevel", null).text);
  }

  @Test
  public void appInfoAndInstallerPermission() {
    start();
    // With installs disallowed, requestInstallPermission answers false and opens the
    // unknown-sources settings screen for the app's package.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    // Compared as the map's printed form, so key order matters too.
    assertEquals("success {packageName=com.evlavex.inventario, versionCode=1, versionName=1.0}", call(APP, "appInfo", null).text);
    assertEquals("success " + activity.getCacheDir().getAbsolutePath(), call(APP, "cacheDir", null).text);
    assertEquals("success false", call(APP, "canInstallPackages", null).text);
    assertEquals("success false", call(APP, "requestInstallPermission", null).text);
    final Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:com.evlavex.inventario"), settings.getData());

    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once installs are allowed, the request answers true and opens nothing.
    assertEquals("success true", call(APP, "requestInstallPermission", null).text);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void installApkHandsACachedApkToTheInstaller() throws Exception {
    start();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // A file in the external cache with an upper-case extension is expected to pass the path
    // checks, since the first call fails only for lack of an installer.
    final File apk = new File(activity.getExternalCacheDir(), "update.APK");
    Files.write(apk.toPath(), new byte[] {1});
    assertEquals("error INSTALLER_UNAVAILABLE Android no encontró un instalador. null", call(APP, "installApk", Map.of("path", apk.getPath())).text);

    Launcher.addInstaller(activity.getPackageManager());
    assertEquals("success true", call(APP, "installApk", Map.of("path", apk.getPath())).text);
    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    // The file is shared as a content URI from the app's file provider under external_cache, with
    // a read grant for the installer.
    assertEquals("content://com.evlavex.inventario.fileprovider/external_cache/update.APK", started.getData().toString());
    assertEquals("application/vnd.android.package-archive", started.getType());
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void installApkChecksPermissionThenPath() throws Exception {
    start();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    final String invalid = "error INVALID_APK El archivo APK no es válido. null";
    // Permission is checked before the path: even a blank path gets the permission error while
    // installs are disallowed.
    assertEquals("error INSTALL_PERMISSION_REQUIRED Android requiere autorizar la instalación desde esta aplicación. null",
        call(APP, "installApk", Map.of("path", " ")).text);
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertEquals("error INVALID_APK No se recibió el archivo APK. null", call(APP, "installApk", Map.of("path", " ")).text);
    // A blank path and null arguments give the same message, distinct from the general
    // invalid-file one.
    assertEquals("error INVALID_APK No se recibió el archivo APK. null", call(APP, "installApk", null).text);
    final File outside = new File(activity.getFilesDir(), "update.apk");
    Files.write(outside.toPath(), new byte[] {1});
    // A path that climbs out of the cache with .. is rejected even though the file exists.
    assertEquals(invalid, call(APP, "installApk", Map.of("path", activity.getCacheDir() + "/../files/update.apk")).text);
    assertEquals(invalid, call(APP, "installApk", Map.of("path", activity.getCacheDir() + "/missing.apk")).text);
    final File text = new File(activity.getCacheDir(), "update.txt");
    Files.write(text.toPath(), new byte[] {1});
    // A file inside the cache without the APK extension gets the same general error as a missing
    // file.
    assertEquals(invalid, call(APP, "installApk", Map.of("path", text.getPath())).text);
  }
}
