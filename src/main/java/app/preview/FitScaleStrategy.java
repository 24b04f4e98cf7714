/*
 * Places and rates a camera preview size against a wanted view size in one of three ways chosen by
 * mode: fit scales with scaleFit, fill with scaleCrop, and any other mode compares raw sizes.
 * cropRect centers the scaled preview over the view, and score returns a float where higher means
 * a better match, used to rank candidate sizes.
 */
package app.preview;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

public final class FitScaleStrategy extends ScaleStrategy {
  public final int mode;

  public FitScaleStrategy(int mode) {
    this.mode = mode;
  }

  @Override
  public final Rect cropRect(Size preview, Size want) {
    switch (mode) {
      case MODE_FIT:
        Size scaled = preview.scaleFit(want);
        Log.i(
          "FitScaleStrategy",
          "Preview: " + preview +
          "; Scaled: " + scaled +
          "; Want: " + want
        );
        // Centering: scaled 1200x900 into want 1000x900 gives dx 100, dy 0 and Rect(-100, 0, 1100,
        // 900); with an odd difference, integer division leaves the extra pixel on the right or
        // bottom.
        int dx = (scaled.width - want.width) / 2;
        int dy = (scaled.height - want.height) / 2;
        return new Rect(-dx, -dy, scaled.width - dx, scaled.height - dy);
      case MODE_FILL:
        Size scaled2 = preview.scaleCrop(want);
        Log.i(
          "FitScaleStrategy",
          "Preview: " + preview +
          "; Scaled: " + scaled2 +
          "; Want: " + want
        );
        int dx2 = (scaled2.width - want.width) / 2;
        int dy2 = (scaled2.height - want.height) / 2;
        return new Rect(-dx2, -dy2, scaled2.width - dx2, scaled2.height - dy2);
    }
    // Other modes place the view's own size at the origin, unscaled.
    return new Rect(0, 0, want.width, want.height);
  }

  @Override
  public final float score(Size preview, Size want) {
    switch (mode) {
      case MODE_FIT:
        // A zero or negative preview dimension scores 0, avoiding division by zero.
        if (preview.width <= 0 || preview.height <= 0) return 0F;

        Size scaled = preview.scaleFit(want);
        float scaledWidth = scaled.width * 1.0F;
        // A fraction of 0.5 scores 0.5 directly, while 2 (upscaling) scores 0.5 raised to 1.1,
        // about 0.47.
        float scaledFraction = scaledWidth / preview.width;
        // upscaling beyond the preview's own size is penalized
        float toFitScore = (scaledFraction > 1.0F)
          ? (float) Math.pow(1.0f / scaledFraction, 1.1)
          : scaledFraction;

        // fitSum is 2 when the scaled size equals want exactly, giving 0.25 times toFitScore.
        float fitSum = scaled.height * 1.0F / want.height + scaledWidth / want.width;
        return 1.0F / fitSum / fitSum * toFitScore;
      case MODE_FILL:
        if (preview.width <= 0 || preview.height <= 0) return 0F;

        Size scaledFill = preview.scaleCrop(want);
        float scaledFillWidth = scaledFill.width;
        float fillFraction = scaledFillWidth / preview.width;
        // upscaling beyond the preview's own size is penalized
        float toFillScore = (fillFraction > 1.0F)
          ? (float) Math.pow(1.0f / fillFraction, 1.1)
          : fillFraction;

        float widthRatio = scaledFillWidth / want.width;
        // Scaled area over wanted area. Its cube divides the score, so a scaled area twice the
        // wanted area (ratio 2) divides the score by 8.
        float areaRatio = scaledFill.height * 1.0F / want.height * widthRatio;
        return 1.0F / areaRatio / areaRatio / areaRatio * toFillScore;
    }

    // Example for other modes: preview 640x480 against want 1280x960 gives scales of 0.5, penalty
    // 1/2/2 = 0.25 and aspect mismatch 1, so the score is 0.25.
    int width = preview.width;
    int height = preview.height;
    if (width <= 0 || height <= 0) return 0F;

    int wantWidth = want.width;
    int wantHeight = want.height;
    float widthScale = width * 1.0F / wantWidth;
    float heightScale = height * 1.0F / wantHeight;
    // scaling in either direction lowers the score
    float scalePenalty = 1.0F / (widthScale < 1.0F ? 1.0F / widthScale : widthScale)
      / (heightScale < 1.0F ? 1.0F / heightScale : heightScale);
    // aspect ratio mismatch, folded to be at least 1
    float aspectMismatch = width * 1.0F / height / (wantWidth * 1.0F / wantHeight);
    if (aspectMismatch < 1.0F) {
      aspectMismatch = 1.0F / aspectMismatch;
    }
    return 1.0F / aspectMismatch / aspectMismatch / aspectMismatch * scalePenalty;
  }

  static final int MODE_FIT = 0;
  static final int MODE_FILL = 1;
}
