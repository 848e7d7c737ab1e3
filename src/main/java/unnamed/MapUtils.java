package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MapUtils {

  @SafeVarargs
  public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
    return MapsKt.mapOf(pairs);
  }

  // 缺键时抛 NoSuchElementException
  public static <K, V> V getValue(Map<K, ? extends V> map, K key) {
    return MapsKt.getValue(map, key);
  }
}
