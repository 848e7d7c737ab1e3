package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ListUtils {

  @SafeVarargs
  public static <T> List<T> listOf(T... items) {
    return CollectionsKt.listOf(items);
  }
}
