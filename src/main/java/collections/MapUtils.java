/*
 * Builds an insertion-ordered map from pairs. A repeated first keeps its first position but takes
 * the later second.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;

public final class MapUtils {
  /** Maps each pair's first to its second, in the pairs' order. */
  public static Map mapOf(Pair... pairs) {
    final Map map = new LinkedHashMap();
    for (Pair pair : pairs) {
      map.put(pair.first, pair.second);
    }
    return map;
  }
}
