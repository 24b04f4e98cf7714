/*
 * CharSequence helpers built on toString; a null text throws NullPointerException in every method.
 */
package strings;

public final class StringUtils {
  public static boolean contains(CharSequence text, CharSequence part) {
    return text.toString().contains(part);
  }

  /** Whether text is empty or only white space. */
  public static boolean isBlank(CharSequence text) {
    // Blank follows Character.isWhitespace, which differs from trim: a non-breaking space counts
    // as text here, and trim also strips control characters.
    for (int i = 0; i < text.length(); i++) {
      if (!Character.isWhitespace(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /** The index of the last character, -1 for an empty text. */
  public static int lastIndex(CharSequence text) {
    return text.length() - 1;
  }

  public static CharSequence trim(CharSequence text) {
    return text.toString().trim();
  }
}
