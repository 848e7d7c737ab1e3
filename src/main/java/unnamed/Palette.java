/*
 * Immutable holder of three color ints and a background int, all set once.
 */
package unnamed;

// 皮肤配色：主色、强调色、弱化色、背景 drawable
public final class Palette {

  public final int cl, key, muted, bg;

  public Palette(int cl, int key, int muted, int bg) {
    this.cl = cl;
    this.key = key;
    this.muted = muted;
    this.bg = bg;
  }
}
