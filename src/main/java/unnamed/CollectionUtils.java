package unnamed;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class CollectionUtils {

  public static <T> T getOrNull(List<? extends T> list, int i) {
    return CollectionsKt.getOrNull(list, i);
  }

  public static <T> List<T> take(Iterable<? extends T> items, int n) {
    return CollectionsKt.take(items, n);
  }

  public static <T> List<T> sortedWith(Iterable<? extends T> items, Comparator<? super T> comparator) {
    return CollectionsKt.sortedWith(items, comparator);
  }

  public static <T> T firstOrNull(List<? extends T> list) {
    return CollectionsKt.firstOrNull(list);
  }

  public static <T> List<T> plus(Collection<? extends T> items, T element) {
    return CollectionsKt.plus(items, element);
  }
}
