/*
 * Sorts best score first by giving rhs's score to Float.compare as the first argument; ties
 * compare as 0, and both sizes are scored against the same target on every comparison.
 */
package app.preview;

import com.journeyapps.barcodescanner.Size;

import java.util.Comparator;

/** Orders sizes from best to worst score against the target. */
public final class SizeComparator implements Comparator<Size> {
  public final ScaleStrategy strategy;
  public final Size target;

  public SizeComparator(ScaleStrategy strategy, Size target) {
    this.strategy = strategy;
    this.target = target;
  }

  @Override
  public int compare(Size lhs, Size rhs) {
    return Float.compare(strategy.score(rhs, target), strategy.score(lhs, target));
  }
}
