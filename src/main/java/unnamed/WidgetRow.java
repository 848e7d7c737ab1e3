/*
 * Immutable three-slot row whose untyped fields let each page store whatever kinds it needs.
 */
package unnamed;

// 一行三项：名字、值、标记（各页按需放不同类型）
public final class WidgetRow {

  public final Object first, second, third;

  public WidgetRow(Object first, Object second, Object third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
