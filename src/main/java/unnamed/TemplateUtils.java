package unnamed;

public final class TemplateUtils {

  // 把各段依次拼成一个字符串
  public static String format(Object... parts) {
    StringBuilder out = new StringBuilder();
    for (Object part : parts) out.append(part);
    return out.toString();
  }
}
