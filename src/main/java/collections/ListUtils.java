/*
 * Wraps values in a fixed-size list that writes through to the array.
 */
package collections;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {
  public static List listOf(Object[] values) {
    return Arrays.asList(values);
  }
}
