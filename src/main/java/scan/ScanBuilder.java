/*
 * Holds a camera scan's options. Callers may change captureActivity and fill extras, while
 * requestCode stays fixed.
 */
package scan;

import android.app.Activity;

import java.util.HashMap;

/** Options of a camera scan: the capture screen, its extras and the request code of its result. */
public final class ScanBuilder {
  public final Activity activity;
  public Class captureActivity;
  public final HashMap extras = new HashMap();
  public final int requestCode = 49374;

  public ScanBuilder(Activity activity) {
    this.activity = activity;
  }
}
