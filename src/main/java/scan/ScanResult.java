/*
 * Carries one capture screen result in final fields. rawBytes keeps the array passed in, so its
 * contents can still change, and orientation is an Integer, so it may hold null.
 */
package scan;

import android.content.Intent;

/** What the capture screen returned; contents is null when the scan was cancelled. */
public final class ScanResult {
  public final String contents;
  public final String format;
  public final byte[] rawBytes;
  public final Integer orientation;
  public final String errorCorrectionLevel;
  public final String imagePath;
  public final Intent intent;

  public ScanResult(String contents, String format, byte[] rawBytes, Integer orientation,
      String errorCorrectionLevel, String imagePath, Intent intent) {
    this.contents = contents;
    this.format = format;
    this.rawBytes = rawBytes;
    this.orientation = orientation;
    this.errorCorrectionLevel = errorCorrectionLevel;
    this.imagePath = imagePath;
    this.intent = intent;
  }
}
