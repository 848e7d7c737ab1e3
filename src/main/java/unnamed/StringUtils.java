package unnamed;

import kotlin.text.StringsKt;

public final class StringUtils {

  public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
    return StringsKt.contains(text, part, ignoreCase);
  }
}
