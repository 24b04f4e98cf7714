/*
 * Wraps one channel call. argument gives null for null or non-map arguments, canInstallPackages
 * casts target to an Activity, and isInside is a static textual path test.
 */
package bridge;

import android.app.Activity;
import android.os.Build;

import java.io.File;
import java.util.Map;

/**
 * A method call from the Dart side: target is the method name and arguments a map. For the app and
 * installer calls it is also the plugin, and then target is the activity.
 */
public final class CallContext {
  public final Object target;
  public final Object arguments;

  public CallContext(Object target, Object arguments) {
    this.target = target;
    this.arguments = arguments;
  }

  /** The argument under key, or null when there is none. */
  public Object argument(String key) {
    return arguments instanceof Map ? ((Map) arguments).get(key) : null;
  }

  /** Whether Android lets the app install packages; before API 26 the manifest permission is enough. */
  public boolean canInstallPackages() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ((Activity) target).getPackageManager().canRequestPackageInstalls();
  }

  /** Whether file lies below directory; both are expected canonical. */
  public static boolean isInside(File file, File directory) {
    // The added separator keeps a sibling such as cache2 from counting as inside cache, and it
    // makes a directory not inside itself.
    return file.getPath().startsWith(directory.getPath() + File.separator);
  }
}
