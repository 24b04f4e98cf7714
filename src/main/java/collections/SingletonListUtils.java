/*
 * Wraps one value, null included, in an immutable one-element list.
 */
package collections;

import java.util.Collections;
import java.util.List;

public final class SingletonListUtils {
  public static List listOf(Object value) {
    return Collections.singletonList(value);
  }
}
