package M0;

public final class Strings {
  public static boolean contains(CharSequence text, CharSequence part) {
    return text.toString().contains(part);
  }
}
