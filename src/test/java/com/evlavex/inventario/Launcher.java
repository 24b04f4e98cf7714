/*
 * Plays a scripted session. run skips blank and # lines, replaces $CACHE once an activity exists,
 * hands the first word to step, then idles the main looper and calls report to print what the app
 * did outwardly. Steps share the activity controller, the last capture intent that report saw, and
 * two counters that make each broadcast and tone print once. Most steps need start to have run
 * first, and camera needs report to have recorded a capture intent.
 */
package com.evlavex.inventario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToneGenerator;

import results.CallResult;

/**
 * Starts the app under Robolectric and plays Android's and the Dart side's part from a script, one
 * step a line (README): mvn -q test -Dtest=Launcher -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /** A call's answer as text; printed on arrival when it has a label. */
  public static final class Answer implements CallResult {
    /**
     * A null label keeps the answer silent, which is how MainActivityTest uses it.
     */
    public final String label;
    /**
     * Set only by success, so error and notImplemented leave it null; tests read result maps from
     * it.
     */
    public Object value;
    public String text;

    public Answer(String label) {
      this.label = label;
    }

    @Override
    public void success(Object result) {
      value = result;
      answer("success " + result);
    }

    @Override
    public void error(String code, String message, Object details) {
      answer("error " + code + " " + message + " " + details);
    }

    @Override
    public void notImplemented() {
      answer("notImplemented");
    }

    private void answer(String text) {
      this.text = text;
      if (label != null) {
        System.out.println(label + " -> " + text);
      }
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * The latest started intent whose class name ends in CaptureActivity. The camera step reopens it
   * as a screen and returns its result.
   */
  private Intent capture;
  /**
   * Index of the next recorded broadcast to print. The broadcast step moves it past the script's
   * own intent, so report prints only broadcasts that came after it.
   */
  private int sent;
  /**
   * Index of the next played tone to print; the tone shadow keeps its list across steps.
   */
  private int tones;

  @Test
  public void run() throws Exception {
    // The script path comes from the script system property, with a default under stubs, relative
    // to the working directory.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "stubs/session.txt")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // Before start there is no activity, so $CACHE stays literal in earlier lines.
      if (activity != null) {
        line = line.replace("$CACHE", activity.getCacheDir().getPath());
      }
      System.out.println("> " + line);
      // The first word is the command and the rest, possibly empty, its argument. A limit of 2
      // keeps spaces inside the rest.
      step(line.split(" ", 2)[0], line.contains(" ") ? line.split(" ", 2)[1] : "");
      // Idling runs the work the step posted, such as receiver deliveries and result callbacks,
      // before report looks for effects.
      shadowOf(Looper.getMainLooper()).idle();
      report();
    }
  }

  private void step(String command, String rest) throws Exception {
    // Used by the broadcast step: the action first, then key=value extras, one per word.
    final String[] words = rest.split(" ");
    final PackageManager packageManager = app.getPackageManager();
    switch (command) {
      case "manufacturer":
        // Only affects code that reads Build.MANUFACTURER afterwards, so scripts set it before
        // start, as MainActivityTest does.
        ShadowBuild.setManufacturer(rest);
        break;
      case "start":
        // setup runs create, start, postCreate, resume and visible. A second start replaces the
        // controller without destroying the previous activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        break;
      case "pause":
        controller.pause();
        break;
      case "resume":
        controller.resume();
        break;
      case "listen":
        // Events print with the channel name. With no stream handler on that channel, listen does
        // nothing.
        activity.listen(rest, event -> System.out.println("event " + rest + " " + event));
        break;
      case "call":
        // Format: channel, method, then an optional JSON object. Arguments are always a map, empty
        // without JSON, so scripts never pass null arguments as the tests do. Nested JSON values
        // stay org.json objects.
        final String[] call = rest.split(" ", 3);
        final Map<String, Object> arguments = new HashMap<>();
        final JSONObject json = new JSONObject(call.length > 2 ? call[2] : "{}");
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
          final String key = keys.next();
          arguments.put(key, json.get(key));
        }
        // Labelled with channel and method, so each reply prints as that label, an arrow and the
        // reply text.
        activity.invokeMethod(call[0], call[1], arguments, new Answer(call[0] + " " + call[1]));
        break;
      case "broadcast":
        final Intent broadcast = new Intent(words[0]);
        for (int i = 1; i < words.length; i++) {
          // Split at the first =, so values may contain = but no spaces. A word without = throws
          // ArrayIndexOutOfBoundsException.
          broadcast.putExtra(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
        }
        app.sendBroadcast(broadcast);
        sent++;
        break;
      case "permission":
        // Any word but granted denies. A permission request must be pending, or answerPermission
        // fails on the missing request.
        answerPermission(activity, rest.equals("granted"));
        break;
      case "camera":
        // Reopens the recorded capture intent as its own activity and then tears it down. The rest
        // comes back as the SCAN_RESULT extra: the text cancel gives RESULT_CANCELED, any other
        // text RESULT_OK.
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(
            Class.forName(capture.getComponent().getClassName()).asSubclass(Activity.class), capture).setup();
        System.out.println("opened " + screen.get().getClass().getSimpleName());
        final Intent data = new Intent().putExtra("SCAN_RESULT", rest);
        screen.pause().stop().destroy();
        shadowOf(activity).receiveResult(capture, rest.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        break;
      case "install-permission":
        // Only the word granted allows installs; anything else disallows them.
        shadowOf(packageManager).setCanRequestPackageInstalls(rest.equals("granted"));
        break;
      case "installer":
        addInstaller(packageManager);
        break;
      case "file":
        // Creates a small file in the activity's cache, for later call steps that pass a $CACHE
        // path.
        Files.write(new File(activity.getCacheDir(), rest).toPath(), "apk".getBytes());
        break;
      default:
        // run does not catch this, so an unknown command ends the whole run.
        throw new IllegalArgumentException("unknown step: " + command);
    }
  }

  /** Answers the activity's last permission request as Android's permission screen does. */
  public static void answerPermission(Activity activity, boolean granted) {
    // Robolectric records permission requests instead of showing a screen. This replays the answer
    // through Activity's result dispatch with the permissions prefix, which reaches
    // onRequestPermissionsResult with the original request code.
    final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (granted) {
      // Granting on the application first makes later permission checks agree with the answer
      // delivered below.
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    // Every requested permission gets the same result.
    final int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    final Intent data = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
  }

  /** Makes a package installer present, as a phone has one. */
  public static void addInstaller(PackageManager packageManager) {
    // The filter matches the intent that installApk is expected to start: ACTION_VIEW on a content
    // URI of the APK type. It includes the default category because implicit activity intents
    // resolve only to filters that declare it.
    final ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
    final IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    shadowOf(packageManager).addActivityIfNotPresent(installer);
    shadowOf(packageManager).addIntentFilterForActivity(installer, filter);
  }

  /** Prints what the app did outside itself since the last step. */
  private void report() {
    // getNextStartedActivity removes each intent it returns, so every started activity prints
    // once.
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
      // Only explicit intents can be the capture screen. Implicit ones, such as the installer
      // view, print their action instead.
      if (started.getComponent() != null && started.getComponent().getClassName().endsWith("CaptureActivity")) {
        capture = started;
      }
      System.out.println("started " + (started.getComponent() == null ? started.getAction() : started.getComponent().getClassName())
          + (started.getData() == null ? "" : " " + started.getData()) + " " + extras(started.getExtras()));
    }
    // The list holds every broadcast since the app began, so printing starts at sent.
    final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
    for (; sent < broadcasts.size(); sent++) {
      System.out.println("sent " + broadcasts.get(sent).getAction() + " " + extras(broadcasts.get(sent).getExtras()));
    }
    final List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
    for (; tones < played.size(); tones++) {
      System.out.println("tone " + played.get(tones).type() + " " + played.get(tones).duration().toMillis());
    }
  }

  /**
   * Sorting by key keeps the printed line stable. Object arrays print by content, but primitive
   * arrays such as int[] are not Object[] and print as identity strings.
   */
  private static String extras(Bundle extras) {
    final Map<String, Object> sorted = new TreeMap<>();
    for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
      final Object value = extras.get(key);
      sorted.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
    }
    return sorted.toString();
  }
}
