package app.preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

/**
 * Pluggable rule for choosing and placing a preview size. score must stay higher-is-better,
 * because SizeComparator sorts on it.
 */
public abstract class ScaleStrategy {
  /** Rates how well {@code preview} suits {@code want}; higher is better. */
  public abstract float score(final Size preview, final Size want);

  /** Position of the scaled preview relative to {@code want}. */
  public abstract Rect cropRect(final Size preview, final Size want);
}
