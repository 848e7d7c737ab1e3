package unnamed;

import kotlin.text.StringsKt;

public final class StringSlicing {

  // 去掉前 n 个字符
  public static String drop(int n, String text) {
    return StringsKt.drop(text, n);
  }
}
