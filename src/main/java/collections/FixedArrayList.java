/*
 * Serves an array as a read-only list. AbstractList builds iteration and equality on get and size,
 * and its set, add and remove throw UnsupportedOperationException.
 */
package collections;

import java.util.AbstractList;

/** A fixed-size list over an array; a varargs array is made for the list alone and is not copied. */
public final class FixedArrayList<E> extends AbstractList<E> {
  private final E[] values;

  public FixedArrayList(E[] values, boolean varargs) {
    this.values = varargs ? values : values.clone();
  }

  @Override
  public E get(int index) {
    return values[index];
  }

  @Override
  public int size() {
    return values.length;
  }
}
