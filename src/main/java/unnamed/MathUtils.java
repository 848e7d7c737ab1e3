package unnamed;

import kotlin.ranges.RangesKt;

public final class MathUtils {

  public static float clamp01(float v) {
    return RangesKt.coerceIn(v, 0f, 1f);
  }

  public static int clamp(int v, int min, int max) {
    return RangesKt.coerceIn(v, min, max);
  }
}
