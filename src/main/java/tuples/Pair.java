/*
 * Two final fields and Object's equals, so pairs compare by identity.
 */
package tuples;

/** Two values, such as a key and its value for MapUtils.mapOf. */
public final class Pair {
  public final Object first;
  public final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
