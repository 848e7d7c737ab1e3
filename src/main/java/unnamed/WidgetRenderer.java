/*
 * Builds home-screen widget views as RemoteViews from JSON that sits in one SharedPreferences
 * file: "snap" holds the data, "prefs" holds the skin, hat and mascot choices, "pending" queues
 * decisions, and "hold.<id>" and "pg.<id>" are kept per widget. updateWidget sorts the widget's
 * size into S, M, L or T. If snap.top has a non-empty rid, it shows one allow/deny layout.
 * Otherwise it fills a flipper with one child per WidgetPage, using bindRows, drawRowBars,
 * drawBarChart and showEmptyState. handleDecideIntent takes a button tap, queues the choice,
 * writes a status note into snap and re-renders every widget. PendingIntent request codes come
 * from id * 10 plus offsets, so widget 3 uses 30, 31, 32 and 35 to 37.
 */
package unnamed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.facebook.react.bridge.ReactApplicationContext;

import dev.nuttle.app.R;
import dev.nuttle.keep.TokenWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桌面小部件渲染：按尺寸（S/M/L/T）和页面拼 RemoteViews，
 * 数据全部来自 SharedPreferences(nuttle.widget) 里的 snap / prefs。
 */
public abstract class WidgetRenderer {

  /**
   * Every read and write in this class goes through this one preferences file. The other side that
   * writes snap and prefs must use the same name.
   */
  private static final String PREFS = "nuttle.widget";

  // 每种皮肤 × {开心,大笑,开心+帽,大笑+帽}
  public static final Map<String, int[]> SKIN_NUTS = MapsKt.mapOf(
    new Pair<String, int[]>("citrus", new int[]{
      R.drawable.nut_citrus_smile, R.drawable.nut_citrus_laugh,
      R.drawable.nut_citrus_smile_hat, R.drawable.nut_citrus_laugh_hat }),
    new Pair<String, int[]>("tv", new int[]{
      R.drawable.nut_tv_smile, R.drawable.nut_tv_laugh,
      R.drawable.nut_tv_smile_hat, R.drawable.nut_tv_laugh_hat }),
    new Pair<String, int[]>("band", new int[]{
      R.drawable.nut_band_smile, R.drawable.nut_band_laugh,
      R.drawable.nut_band_smile_hat, R.drawable.nut_band_laugh_hat })
  );

  // ── Canvas 位图柱状图：最后一根高亮，可选底部星期标签和当前值 ──
  public static void drawBarChart(
    Context ctx, RemoteViews rv, double[] data, Palette p,
    int wDp, int hDp, boolean showLabels, Function1<? super Double, String> labelFn
  ) {
    // An empty array would make the barW division below divide by zero. Too small a target would
    // leave no room to draw. In both cases the image view is hidden instead.
    if (data.length == 0 || wDp < 40 || hDp < 30) {
      rv.setViewVisibility(R.id.w_bars, View.GONE);
      return;
    }

    // Capping density at 2 keeps the bitmap that is parcelled with the RemoteViews small. On a
    // density-3 screen, a 200x100 dp chart becomes 400x200 px instead of 600x300.
    float density = Math.min(ctx.getResources().getDisplayMetrics().density, 2f);
    // Height is also capped at 160 dp, whatever the caller asks for.
    int wPx = (int) (wDp * density), hPx = (int) (Math.min(hDp, 160) * density);
    Bitmap bitmap = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setTextAlign(Paint.Align.CENTER);
    text.setTypeface(Typeface.MONOSPACE);

    // When labels are shown, labelH reserves a strip at the bottom, and barH is the baseline y
    // where bars stand.
    float labelH = showLabels ? 14f * density : 0f, barH = hPx - labelH;
    float gap = 5f * density;
    // The gaps are taken out first and the rest is shared. For example, wPx 200 at density 2 gives
    // gap 10, and 7 bars give (200 - 60) / 7 = 20 px each.
    float barW = (wPx - gap * (data.length - 1)) / data.length;
    double peak = data[0];
    for (int i = 1; i < data.length; i++) peak = Math.max(peak, data[i]);
    // Flooring at 0.01 keeps the divisor positive when every value is zero or negative. All bars
    // then fall to the 3 dp minimum height.
    double max = Math.max(peak, 0.01);
    String[] dayNames = {"日","一","二","三","四","五","六"};
    // Calendar numbers Sunday as 1, so subtracting 1 gives 0 to 6, matching the dayNames order.
    int todayIdx = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

    for (int i = 0; i < data.length; i++) {
      double v = data[i];
      boolean isLast = i == data.length - 1;
      // Heights scale to barH - labelH, not barH, so the tallest bar leaves a label-high gap above
      // it for the value text. Example: hPx 100 at density 2 gives labelH 28 and barH 72, so the
      // peak bar is 44 px tall.
      float x = i * (barW + gap), barHeight = Math.max(3f * density, (float) (v / max) * (barH - labelH));

      // 末尾一根不透明，其余半透明
      fill.setColor(p.cl);
      // setColor also sets alpha from the color, so the alpha must be set after it, or it would be
      // overwritten.
      fill.setAlpha(isLast ? 0xFF : 0x80);
      canvas.drawRoundRect(new RectF(x, barH - barHeight, x + barW, barH), 3f * density, 3f * density, fill);

      if (showLabels) {
        int weeksAgo = data.length - 1 - i;
        text.setTextSize(9f * density);
        text.setColor(weeksAgo == 0 ? p.cl : p.muted);
        text.setFakeBoldText(weeksAgo == 0);
        // Each bar steps back one weekday from today. Java's % can be negative, so 7 is added
        // before the second modulo. Example: todayIdx 1 (Monday) with weeksAgo 3 gives (1 - 3) % 7
        // = -2, and (-2 + 7) % 7 = 5, which is "五".
        String dayLabel = weeksAgo == 0 ? "今天" : dayNames[((todayIdx - weeksAgo) % 7 + 7) % 7];
        canvas.drawText(dayLabel, x + barW / 2f, hPx - 2f * density, text);

        if (isLast) {  // 当前值右对齐标在最后一根柱子上方
          text.setTextSize(10f * density);
          text.setFakeBoldText(true);
          text.setColor(p.cl);
          text.setTextAlign(Paint.Align.RIGHT);
          // The value is right-aligned to the bitmap's right edge, 3 dp above the last bar's top.
          // Alignment goes back to CENTER so the paint stays as the day labels expect.
          canvas.drawText(labelFn.invoke(v), wPx, barH - barHeight - 3f * density, text);
          text.setTextAlign(Paint.Align.CENTER);
        }
      }
    }

    // Callers hide w_bars before drawing, so it must be made visible again here after the bitmap
    // is set.
    rv.setImageViewBitmap(R.id.w_bars, bitmap);
    rv.setViewVisibility(R.id.w_bars, View.VISIBLE);
  }

  // ── Canvas 位图横条：每行一个 ImageView 画圆角进度条，名字和值是另两个 TextView ──
  public static void drawRowBars(
    Context ctx, RemoteViews rv, ArrayList<WidgetRow> rows, Palette p,
    ArrayList<Boolean> atRisk, int wDp, int valueWidth
  ) {
    // Each slot lists the row container, name, bar image and value view ids, in that order. Any
    // rows past the fifth are ignored.
    List<List<Integer>> slots = CollectionsKt.listOf(
      CollectionsKt.listOf(R.id.w_r1, R.id.w_n1, R.id.w_c1, R.id.w_v1),
      CollectionsKt.listOf(R.id.w_r2, R.id.w_n2, R.id.w_c2, R.id.w_v2),
      CollectionsKt.listOf(R.id.w_r3, R.id.w_n3, R.id.w_c3, R.id.w_v3),
      CollectionsKt.listOf(R.id.w_r4, R.id.w_n4, R.id.w_c4, R.id.w_v4),
      CollectionsKt.listOf(R.id.w_r5, R.id.w_n5, R.id.w_c5, R.id.w_v5)
    );

    float density = Math.min(ctx.getResources().getDisplayMetrics().density, 2f);
    // The bar gets what is left after a fixed 32 dp padding, the caller's value column and an 80
    // dp name column. Example: wDp 320 with valueWidth 110 gives 320 - 32 - 110 - 80 = 98 dp. It
    // is floored at 20.
    int pad = 32, nameW = 80, barW = wDp - pad - valueWidth - nameW;
    if (barW < 20) barW = 20;

    for (int i = 0; i < slots.size(); i++) {
      List<Integer> r = slots.get(i);
      int rowId = r.get(0), nameId = r.get(1), barId = r.get(2), valueId = r.get(3);
      WidgetRow row = CollectionsKt.getOrNull(rows, i);
      // Unused slots are hidden, so a short list shows no leftover rows.
      rv.setViewVisibility(rowId, row == null ? View.GONE : View.VISIBLE);
      if (row == null) continue;

      // row.first and row.third must be CharSequences and row.second a Number. Any other type
      // fails the casts here and below.
      rv.setTextViewText(nameId, (CharSequence) row.first);
      rv.setTextViewText(valueId, (CharSequence) row.third);
      rv.setTextColor(valueId, p.muted);

      int wPx = (int) (barW * density), hPx = (int) (6f * density);
      // Bitmap.createBitmap rejects zero sizes, so each side is kept at least 1 px.
      wPx = Math.max(wPx, 1); hPx = Math.max(hPx, 1);
      Bitmap bitmap = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
      Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
      // If atRisk is shorter than rows, the missing entries count as not at risk.
      boolean risky = i < atRisk.size() ? atRisk.get(i) : false;
      fill.setColor(risky ? p.key : p.cl);
      fill.setAlpha(200);
      // The fraction is clamped to 0..1 and scaled to the bitmap width. A 4 dp minimum keeps a
      // visible stub for zero. Example: 0.5 on a 196 px bitmap fills 98 px.
      float fillW = Math.max(4f * density,
        RangesKt.coerceIn((float) ((Number) row.second).doubleValue(), 0f, 1f) * bitmap.getWidth());
      Canvas canvas = new Canvas(bitmap);
      // A corner radius of half the height gives the bar rounded pill ends.
      canvas.drawRoundRect(
        new RectF(0, 0, fillW, bitmap.getHeight()),
        bitmap.getHeight() / 2f, bitmap.getHeight() / 2f, fill
      );
      rv.setImageViewBitmap(barId, bitmap);
    }
  }

  // 行列表：名字 + 右侧值。divider 控制 w_d1..w_d5 是否显示，其颜色按第三项区分
  public static void bindRows(RemoteViews rv, List<WidgetRow> rows, Palette p, int slots, boolean divider) {
    int muted = p.muted;
    // zones reuses the WidgetRow triple to hold view ids as Numbers. Only the first `slots` zones
    // are touched, and rows past them are left as the layout or caller set them.
    List<WidgetRow> zones = CollectionsKt.take(
      CollectionsKt.listOf(
        new WidgetRow(R.id.w_r1, R.id.w_n1, R.id.w_v1),
        new WidgetRow(R.id.w_r2, R.id.w_n2, R.id.w_v2),
        new WidgetRow(R.id.w_r3, R.id.w_n3, R.id.w_v3),
        new WidgetRow(R.id.w_r4, R.id.w_n4, R.id.w_v4),
        new WidgetRow(R.id.w_r5, R.id.w_n5, R.id.w_v5)
      ),
      slots
    );
    List<Integer> dividerIds = CollectionsKt.listOf(R.id.w_d1, R.id.w_d2, R.id.w_d3, R.id.w_d4, R.id.w_d5);
    for (int i = 0; i < zones.size(); i++) {
      WidgetRow zone = zones.get(i);
      // Here each data row holds a CharSequence name in first, a CharSequence value in second and
      // a Boolean in third.
      int rowId = ((Number) zone.first).intValue(), nameId = ((Number) zone.second).intValue(),
        valueId = ((Number) zone.third).intValue();
      WidgetRow row = CollectionsKt.getOrNull(rows, i);
      rv.setViewVisibility(rowId, row == null ? View.GONE : View.VISIBLE);
      if (row == null) continue;  // 槽位未用：整行隐藏

      rv.setViewVisibility(dividerIds.get(i), divider ? View.VISIBLE : View.GONE);
      // A true third value colors the divider with p.key; otherwise it uses p.cl.
      rv.setTextColor(dividerIds.get(i), (Boolean) row.third ? p.key : p.cl);
      rv.setTextViewText(nameId, (CharSequence) row.first);
      CharSequence value = (CharSequence) row.second;
      // A row with an empty value, such as the reading-count row added on the intake page, gets
      // its name drawn in the muted color.
      rv.setTextColor(nameId, value.length() == 0 ? muted : 0xFFF2F7F4);
      rv.setTextViewText(valueId, value);
      rv.setTextColor(valueId, muted);
    }
  }

  /**
   * This is called after updateWidget has set w_big's size, so the 20 sp size and two lines set
   * here replace the page's large one-line number.
   */
  public static void showEmptyState(RemoteViews rv) {
    rv.setTextViewText(R.id.w_k, "囤囤鼠");
    rv.setTextViewText(R.id.w_big, "打开 App 读一次");
    rv.setTextViewTextSize(R.id.w_big, TypedValue.COMPLEX_UNIT_SP, 20f);
    rv.setInt(R.id.w_big, "setMaxLines", 2);
    rv.setTextColor(R.id.w_big, 0xFFF2F7F4);
    rv.setViewVisibility(R.id.w_m1, View.GONE);
  }

  /**
   * Examples: 123456789 gives "1.23 亿", 12345678 gives "1235 万", 12345 gives "1.2 万", and 9999.9
   * is cut by the int cast to "9999". Negative values also take the last branch.
   */
  public static String formatCount(double n) {
    if (n >= 1e8) return String.format("%.2f 亿", n / 1e8);
    if (n >= 1e7) return String.format("%.0f 万", n / 1e4);
    if (n >= 1e4) return String.format("%.1f 万", n / 1e4);
    return String.valueOf((int) n);
  }

  // 读 TS 侧写入的 JSON。未写过或坏数据返回 null
  public static JSONObject readJsonPref(Context ctx, String key) {
    // A missing key, text that won't parse, and JSON that isn't an object all end as null. Callers
    // read null as no data.
    String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    if (s == null) return null;
    try {
      return new JSONObject(s);
    } catch (Throwable e) {
      return null;
    }
  }

  public static PendingIntent buildOpenAppIntent(Context ctx, int req) {
    // The launch intent is null when the package has no launcher activity. A bare Intent is used
    // then.
    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    if (launch == null) launch = new Intent();
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Intents that differ only in extras count as the same PendingIntent. req is what keeps each
    // widget's and each button's intent separate. FLAG_UPDATE_CURRENT swaps in the latest extras.
    return PendingIntent.getActivity(
      ctx, req, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  // 刷新所有已放置的小部件
  public static void updateAllWidgets(ReactApplicationContext ctx) {
    AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
    ComponentName me = new ComponentName(ctx, TokenWidget.class);
    // Each widget bound to the TokenWidget provider is fully rebuilt from prefs.
    for (int id : manager.getAppWidgetIds(me)) updateWidget(ctx, manager, id);
  }

  // 渲染一个 widget。数据永远来自 prefs。
  public static void updateWidget(Context ctx, AppWidgetManager manager, int id) {
    Bundle opts = manager.getAppWidgetOptions(id);
    // If options are missing or a value is 0, the 110 dp defaults stay.
    int minW = 110, minH = 110;
    if (opts != null) {
      // Width comes from the minimum-width option and height from the maximum-height option.
      int w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
      if (w > 0) minW = w;
      int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
      if (h > 0) minH = h;
    }
    // Examples: 180x300 is T, 180x120 is S, 250x180 is M, and 320x400 is L.
    WidgetSize size = minW < 200 ? (minH >= 250 ? WidgetSize.T : WidgetSize.S)
      : (minH >= 250 ? WidgetSize.L : WidgetSize.M);

    JSONObject snap = readJsonPref(ctx, "snap");

    // 皮肤与帽子由 TS 侧写进 prefs
    JSONObject pref = readJsonPref(ctx, "prefs");
    if (pref == null) pref = new JSONObject();
    String skin = pref.optString("skin", "citrus");
    // The fallback keeps skin a key of SKIN_NUTS. MapsKt.getValue below throws on a missing key.
    if (!SKIN_NUTS.containsKey(skin)) skin = "citrus";
    Palette p = skin.equals("tv") ? new Palette(0xFFC8F53B, 0xFFFF7A1A, 0xFF86C4A4, R.drawable.nuttle_wbg_tv)
      : skin.equals("band") ? new Palette(0xFFFF7E9D, 0xFFFFFFFF, 0xFFB9A5AC, R.drawable.nuttle_wbg_band)
        : new Palette(0xFFC8F53B, 0xFFFF7A1A, 0xFF7FB89B, R.drawable.nuttle_wbg_citrus);
    int cl = p.cl;
    int bgLayer = p.bg;

    JSONObject top = snap == null ? null : snap.optJSONObject("top");
    // org.json's optString returns "" for a missing key, so the length test below also covers an
    // absent rid.
    String rid = top == null ? null : top.optString("rid");

    // ── TOP：有待处理的请求时显示单独的批准/拒绝布局 ──
    if (top != null && rid != null && rid.length() > 0) {
      RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.nuttle_widget);
      rv.setInt(R.id.w_root, "setBackgroundResource", bgLayer);
      int base = id * 10;
      rv.setOnClickPendingIntent(R.id.w_root, buildOpenAppIntent(ctx, base));
      rv.setTextColor(R.id.w_k, cl);
      String req = top.optString("text");
      // 标题取请求文本的前缀（"要你批准：" 等），正文去掉这个前缀
      String kind = CollectionsKt.listOf("要你批准", "要你回答", "要你看计划").stream()
        .filter(v -> StringsKt.contains(req, v + "：", false)).findFirst().orElse(null);
      rv.setTextViewText(R.id.w_k, (kind != null ? kind : "要你处理") + " · " + top.optString("meta"));
      // snap can't be null here because top came from it. A non-empty note, such as the status
      // that handleDecideIntent writes, replaces the request text.
      String body = snap.optString("note");
      if (body.length() == 0) {
        body = kind != null
          ? StringsKt.drop(req, kind.length() + 1)
          : req;
      }
      rv.setTextViewText(R.id.w_q, body);

      rv.setTextViewText(R.id.w_m, top.optString("name"));
      rv.setTextColor(R.id.w_m, p.muted);
      String pParam = top.optString("p");

      // S/T 窄布局用竖排按钮
      boolean narrow = size == WidgetSize.S || size == WidgetSize.T;
      rv.setViewVisibility(R.id.w_btns, narrow ? View.GONE : View.VISIBLE);
      rv.setViewVisibility(R.id.w_btnsv, narrow ? View.VISIBLE : View.GONE);
      // Each button pair has its own view ids, so the ids bound below must match the visible pair.
      Pair<Integer, Integer> btns = narrow
        ? new Pair<>(R.id.w_deny2, R.id.w_allow2)
        : new Pair<>(R.id.w_deny, R.id.w_allow);
      int dId = btns.getFirst(), aId = btns.getSecond();
      rv.setTextColor(dId, p.key);

      // The two taps launch the app with action WIDGET_DECIDE and the p, rid and choice extras
      // that handleDecideIntent reads. Their intents differ only in extras, so distinct request
      // codes base+1 and base+2 keep deny and allow from collapsing into one PendingIntent.
      Intent deny = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
      if (deny == null) deny = new Intent();
      deny.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      deny.setAction("dev.nuttle.WIDGET_DECIDE");
      deny.putExtra("p", pParam).putExtra("rid", rid).putExtra("choice", "deny");
      rv.setOnClickPendingIntent(dId,
        PendingIntent.getActivity(ctx, base + 1, deny,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

      Intent allow = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
      if (allow == null) allow = new Intent();
      allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      allow.setAction("dev.nuttle.WIDGET_DECIDE");
      allow.putExtra("p", pParam).putExtra("rid", rid).putExtra("choice", "allow");
      rv.setOnClickPendingIntent(aId,
        PendingIntent.getActivity(ctx, base + 2, allow,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

      manager.updateAppWidget(id, rv);
      return;
    }

    // ── NORMAL：翻页容器 ──
    // 一分钟内刚翻过页（hold.<id>）时用 *_still 布局
    boolean fresh = System.currentTimeMillis() -
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("hold." + id, 0) < 60_000;
    int layout = size == WidgetSize.L
      ? (fresh ? R.layout.nuttle_flip_l_still : R.layout.nuttle_flip_l)
      : (fresh ? R.layout.nuttle_flip_still : R.layout.nuttle_flip);
    RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
    rv.setInt(R.id.f_root, "setBackgroundResource", bgLayer);
    // This clears any children the flipper layout inflates with, so the flipper holds only the
    // pages added below, in WidgetPage order.
    rv.removeAllViews(R.id.w_flip);
    WidgetPage[] pages = WidgetPage.values();

    for (WidgetPage pg : pages) {
      // On M, the tasks page borrows the T layout. Every other page uses its own size's layout.
      int layoutId = (pg == WidgetPage.TASKS && size == WidgetSize.M) ? R.layout.nuttle_w_t
        : switch (size) {
          case S -> R.layout.nuttle_w_s; case M -> R.layout.nuttle_w_m;
          case L -> R.layout.nuttle_w_l; case T -> R.layout.nuttle_w_t;
        };
      RemoteViews pv = new RemoteViews(ctx.getPackageName(), layoutId);
      pv.setInt(R.id.w_root, "setBackgroundResource", bgLayer);
      pv.setOnClickPendingIntent(R.id.w_root,
        buildOpenAppIntent(ctx, id * 10));

      pv.setTextViewTextSize(R.id.w_big,
        TypedValue.COMPLEX_UNIT_SP,
        switch (size) { case S, T -> 34f; case M -> 30f; case L -> 52f; });
      pv.setInt(R.id.w_big, "setMaxLines", 1);

      // 先全部收起，各页按需打开
      CollectionsKt.listOf(R.id.w_unit, R.id.w_m2, R.id.w_capline, R.id.w_bars,
        R.id.w_nut, R.id.w_r1, R.id.w_r2, R.id.w_r3, R.id.w_r4, R.id.w_r5)
        .forEach(viewId -> pv.setViewVisibility(viewId, View.GONE));
      pv.setViewVisibility(R.id.w_m1, View.VISIBLE);

      pv.setInt(R.id.w_tagbar, "setBackgroundColor", cl);
      pv.setTextColor(R.id.w_k, cl);
      pv.setTextColor(R.id.w_big, cl);
      pv.setTextColor(R.id.w_m1, p.muted);
      pv.setTextColor(R.id.w_m2, p.muted);

      // 页指示点
      int dot = 0;
      // One dot per id. A dot is filled where its position equals the page's ordinal, so on the
      // first page only w_p0 is "●".
      for (int pid : CollectionsKt.listOf(R.id.w_p0, R.id.w_p1, R.id.w_p2)) {
        pv.setTextViewText(pid, dot++ == pg.ordinal() ? "●" : "○");
        pv.setTextColor(pid, cl);
      }

      // 清空后 4 秒内换大笑表情；开了帽子且橡果满 100 时戴帽
      long sinceCleared = snap == null ? -1 : System.currentTimeMillis() / 1000 - snap.optLong("clearedAt");
      boolean lit = snap != null && 0 <= sinceCleared && sinceCleared < 4;
      boolean hat = pref.optBoolean("hat", false);
      boolean coat = hat && snap != null &&
        snap.optJSONObject("biz") != null && snap.optJSONObject("biz").optInt("acorns") >= 100;
      boolean showNut = (size == WidgetSize.S || size == WidgetSize.L) && pref.optBoolean("mascot", true);
      // The index follows the order of the SKIN_NUTS arrays. Example: hat on with 120 acorns,
      // cleared 2 s ago, gives 2 + 1 = 3, the laughing face with hat.
      int ni = (coat ? 2 : 0) + (lit ? 1 : 0);
      if (showNut) {
        pv.setImageViewResource(R.id.w_nut, MapsKt.getValue(SKIN_NUTS, skin)[ni]);
        pv.setViewVisibility(R.id.w_nut, View.VISIBLE);
      }

      switch (pg) {
        case TASKS -> {
          // ── 任务页 ──
          if (snap == null) { showEmptyState(pv); break; }
          int running = snap.optInt("running");
          int doneToday = snap.optInt("doneToday");
          pv.setTextViewText(R.id.w_k, running > 0 ? running + " 个在做" : "任务 · 今天做完");
          pv.setTextViewText(R.id.w_big, String.valueOf(doneToday));
          pv.setViewVisibility(R.id.w_unit, View.VISIBLE);
          pv.setTextViewText(R.id.w_unit, "件");

          // 进行中的在前，随后是最近完成的
          ArrayList<WidgetRow> items = new ArrayList<>();
          JSONArray runs = snap.optJSONArray("runs");
          if (runs != null) for (int i = 0; i < runs.length(); i++) {
            JSONObject r = runs.optJSONObject(i);
            if (r != null) items.add(new WidgetRow(r.optString("name"), "在做", true));
          }
          JSONArray recent = snap.optJSONArray("recent");
          if (recent != null) for (int i = 0; i < recent.length(); i++) {
            JSONObject r = recent.optJSONObject(i);
            if (r == null) continue;
            String name = r.optString("name");
            long ts = r.optLong("t");
            String when = "";
            // t is in seconds. The same calendar day shows "HH:mm"; other days show month-day, so
            // 3 March is "3-3".
            if (ts > 0) {
              Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(ts * 1000);
              Calendar now = Calendar.getInstance();
              boolean sameDay = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
              when = sameDay
                ? String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                : (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
            }
            items.add(new WidgetRow(name, when, false));
          }

          if (size == WidgetSize.S) {
            WidgetRow firstItem = CollectionsKt.firstOrNull(items);
            // When running is positive, this shows the first item's name. That is a running task
            // whenever runs is non-empty, because runs were added first.
            String heroSub = running > 0
              ? (firstItem != null && firstItem.first != null ? (String) firstItem.first : "")
              : "今天做完";
            pv.setTextViewText(R.id.w_m1, heroSub);
            // 最近完成的一条
            WidgetRow showLast = items.stream()
              .filter(r -> !(Boolean) r.third).findFirst().orElse(null);
            if (showLast != null) {
              pv.setViewVisibility(R.id.w_m2, View.VISIBLE);
              pv.setTextViewText(R.id.w_m2, "最近：" + showLast.first);
            }
          } else { // M / L / T
            pv.setTextViewText(R.id.w_m1,
              items.isEmpty() ? "还没有做完的" : "");
            if (!items.isEmpty()) {
              pv.setViewVisibility(R.id.w_m1, View.GONE);
              // The row bars are drawn with a 0.0 fraction only to fill the name and value views.
              // The bar images are then made INVISIBLE, so they keep their space without showing.
              if (size == WidgetSize.L) {
                List<WidgetRow> slice = CollectionsKt.take(items, 5);
                ArrayList<WidgetRow> barRows = new ArrayList<>();
                for (WidgetRow r : slice) barRows.add(new WidgetRow(r.first, 0.0, r.second));
                ArrayList<Boolean> runFlags = new ArrayList<>();
                for (WidgetRow r : slice) runFlags.add((Boolean) r.third);
                drawRowBars(ctx, pv, barRows, p, runFlags, minW, 110);
                CollectionsKt.listOf(R.id.w_c1, R.id.w_c2, R.id.w_c3, R.id.w_c4, R.id.w_c5)
                  .forEach(cid -> pv.setViewVisibility(cid, View.INVISIBLE));
              } else {
                // 行数随高度，1..5 行
                int slots = RangesKt.coerceIn((minH - 102) / 22, 1, 5);
                bindRows(pv, CollectionsKt.take(items, slots), p, 5, true);
              }
            }
          }
        }
        case INTAKE -> {
          // ── 收进页：caps 是逐日收进条数，plats 是按平台拆分 ──
          JSONObject biz = snap == null ? null : snap.optJSONObject("biz");
          if (biz == null) { showEmptyState(pv); break; }

          JSONArray caps = biz.optJSONArray("caps");
          if (caps == null) caps = new JSONArray();
          double[] capData = new double[caps.length()];
          // Entries that aren't numbers count as 0.
          for (int i = 0; i < capData.length; i++) capData[i] = caps.optDouble(i, 0);
          // The last entry counts as today. total adds up every entry, however many there are.
          double today = capData.length == 0 ? 0.0 : capData[capData.length - 1];  // 今天
          double total = 0; for (double v : capData) total += v;

          JSONArray reads = biz.optJSONArray("reads");
          if (reads == null) reads = new JSONArray();
          double totalReads = 0; for (int i = 0; i < reads.length(); i++) totalReads += reads.optDouble(i, 0);

          JSONArray plats = biz.optJSONArray("plats");
          if (plats == null) plats = new JSONArray();
          List<Pair<String, Double>> items = new ArrayList<>();
          for (int i = 0; i < plats.length(); i++) {
            JSONObject r = plats.optJSONObject(i);
            if (r != null) items.add(new Pair<>(r.optString("name"), r.optDouble("n", 0)));
          }

          pv.setTextViewText(R.id.w_k, "今天收进");
          pv.setTextViewText(R.id.w_big, formatCount(today));
          pv.setViewVisibility(R.id.w_unit, View.VISIBLE);
          pv.setTextViewText(R.id.w_unit, "条");
          String reading = "AI 读了 " + (int) totalReads + " 次";

          switch (size) {
            case S -> {
              pv.setTextViewText(R.id.w_m1, "7 天 " + formatCount(total) + " 条");
              pv.setViewVisibility(R.id.w_m2, View.VISIBLE);
              pv.setTextViewText(R.id.w_m2, reading);
            }
            case M -> {
              pv.setViewVisibility(R.id.w_m1, View.GONE);
              ArrayList<WidgetRow> rows = new ArrayList<>();
              // M shows the first two platforms plus the reading line, with no dividers. When minW
              // - 192 is under 40 dp, for example minW 220, drawBarChart hides the chart.
              for (Pair<String, Double> e : CollectionsKt.take(items, 2)) {
                rows.add(new WidgetRow(e.getFirst(), formatCount(e.getSecond()), false));
              }
              bindRows(pv, CollectionsKt.plus(rows, new WidgetRow(reading, "", false)), p, 3, false);
              drawBarChart(ctx, pv, capData, p, minW - 192, minH - 28, true,
                v -> formatCount(v));
            }
            case L -> {
              pv.setViewVisibility(R.id.w_m1, View.GONE);
              // 条长按第一个平台的量归一（不足 1 时按 1）
              double refMax = 1.0;
              Pair<String, Double> leader = CollectionsKt.firstOrNull(items);
              // Example: a first platform of 250 with another of 100 gives bars of 1.0 and 0.4.
              // Platforms aren't sorted, so a later larger value is clamped to full by
              // drawRowBars.
              if (leader != null && !(leader.getSecond() < 1.0)) refMax = leader.getSecond();
              List<Pair<String, Double>> slice = CollectionsKt.take(items, 4);
              ArrayList<WidgetRow> rows = new ArrayList<>();
              for (Pair<String, Double> e : slice) {
                rows.add(new WidgetRow(e.getFirst(), e.getSecond() / refMax, formatCount(e.getSecond())));
              }
              ArrayList<Boolean> flags = new ArrayList<>();
              for (Pair<String, Double> e : slice) flags.add(false);
              drawRowBars(ctx, pv, rows, p, flags, minW, 64);
              pv.setViewVisibility(R.id.w_capline, View.VISIBLE);
              pv.setTextViewText(R.id.w_cap, "近 7 天每天收进");
              pv.setViewVisibility(R.id.w_m2, View.VISIBLE);
              pv.setTextViewText(R.id.w_m2, reading + " · 🌰 " + biz.optInt("acorns"));
              // Each bar row takes 26 dp of the height. Example: minH 400 with 4 rows gives 400 -
              // 210 - 104 = 86. The floor is 60.
              int chartH = minH - 210 - slice.size() * 26;
              if (chartH < 60) chartH = 60;
              drawBarChart(ctx, pv, capData, p, minW - 32, chartH, true,
                v -> formatCount(v));
            }
            case T -> {
              pv.setTextViewText(R.id.w_m1, "7 天 " + formatCount(total) + " 条");
              ArrayList<WidgetRow> rows = new ArrayList<>();
              for (Pair<String, Double> e : CollectionsKt.take(items, 4)) {
                rows.add(new WidgetRow(e.getFirst(), formatCount(e.getSecond()), false));
              }
              List<WidgetRow> withReads = CollectionsKt.plus(rows, new WidgetRow(reading, "", false));
              bindRows(pv, withReads, p, 5, false);
              // No floor is applied here. For example, minH 250 with 5 rows gives 250 - 150 - 110
              // = -10, so drawBarChart hides the chart.
              drawBarChart(ctx, pv, capData, p, minW - 28, minH - 150 - withReads.size() * 22, true,
                v -> formatCount(v));
            }
          }
        }
        case TOKEN -> {
          // ── Token 页：usage 按工具汇总 7 天用量，tok 是各工具的逐日量 ──
          JSONArray usage = snap == null ? null : snap.optJSONArray("usage");
          if (usage == null) usage = new JSONArray();
          LinkedHashMap<String, Double> toolWeek = new LinkedHashMap<>();
          Set<String> toolOwn = new LinkedHashSet<>();

          // 逐日总量按最长的 tok 数组右对齐累加
          int dayCount = 0;
          for (int i = 0; i < usage.length(); i++) {
            JSONObject r = usage.optJSONObject(i);
            JSONArray toolTok = r == null ? null : r.optJSONArray("tok");
            // The longest tok array sets how many days the combined series has.
            dayCount = Math.max(dayCount, toolTok == null ? 0 : toolTok.length());
          }
          double[] perDayTotal = new double[dayCount];
          double lastAt = 0;
          for (int i = 0; i < usage.length(); i++) {
            JSONObject r = usage.optJSONObject(i);
            if (r == null) continue;
            String tName = r.optString("name");
            // Repeated tool names add their weekTok together. A tool is marked own if any of its
            // entries says so.
            toolWeek.put(tName, toolWeek.getOrDefault(tName, 0.0) + r.optDouble("weekTok", 0));
            if (r.optBoolean("own")) toolOwn.add(tName);
            // at is in seconds, to match the currentTimeMillis / 1000 comparison below.
            lastAt = Math.max(lastAt, r.optDouble("at", 0));
            JSONArray toolTok = r.optJSONArray("tok");
            if (toolTok == null) toolTok = new JSONArray();
            // Shorter arrays are right-aligned so their last entry lands on the most recent day.
            // Example: dayCount 7 with a 3-entry array adds into indexes 4, 5 and 6.
            for (int j = 0; j < toolTok.length(); j++) perDayTotal[dayCount - toolTok.length() + j] += toolTok.optDouble(j, 0);
          }
          ArrayList<Map.Entry<String, Double>> positive = new ArrayList<>();
          for (Map.Entry<String, Double> e : toolWeek.entrySet()) {
            // Only tools with a positive total are ranked. grandTotal below still sums every tool.
            if (e.getValue() > 0) positive.add(e);
          }
          List<Map.Entry<String, Double>> rankData = CollectionsKt.sortedWith(positive,
            Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()));
          double grandTotal = 0;
          for (Double v : toolWeek.values()) grandTotal += v;
          int running = snap == null ? 0 : snap.optInt("running");
          // The empty state is decided after the sums, so an empty usage array only skips the
          // display below.
          if (usage.length() == 0) { showEmptyState(pv); break; }

          pv.setTextViewText(R.id.w_k, running > 0 ? running + " 个在做" : (size == WidgetSize.L ? "Token · 近 7 天" : "Token · 7 天"));
          pv.setTextViewText(R.id.w_big, formatCount(grandTotal));
          // 距上次读到的时间：<1 分钟 / <60 分钟 / 小时
          int minsAgo = lastAt <= 0 ? 0 : (int) ((System.currentTimeMillis() / 1000.0 - lastAt) / 60);
          String fmtAgo = lastAt <= 0 ? ""
            : minsAgo < 1 ? "刚刚读到"
            : minsAgo < 60 ? minsAgo + " 分钟前读到"
            : (minsAgo / 60) + " 小时前读到";
          switch (size) {
            case S -> {
              pv.setViewVisibility(R.id.w_m1, View.GONE);
              // S draws a fixed 92x46 dp chart with no labels or value.
              drawBarChart(ctx, pv, perDayTotal, p, 92, 46, false,
                v -> formatCount(v));
            }
            case M -> {
              pv.setTextViewText(R.id.w_m1, fmtAgo);
              ArrayList<WidgetRow> rows = new ArrayList<>();
              for (Map.Entry<String, Double> e : CollectionsKt.take(rankData, 3)) {
                // Tools marked own get a divider in p.key.
                rows.add(new WidgetRow(e.getKey(), formatCount(e.getValue()), toolOwn.contains(e.getKey())));
              }
              bindRows(pv, rows, p, 3, true);
              drawBarChart(ctx, pv, perDayTotal, p, minW - 192, minH - 28, true,
                v -> formatCount(v));
            }
            case L -> {
              double todayTok = dayCount == 0 ? 0 : perDayTotal[dayCount - 1];
              pv.setTextViewText(R.id.w_m1, "今天 " + formatCount(todayTok) + (fmtAgo.length() == 0 ? "" : " · " + fmtAgo));
              // 条长按排第一的工具归一
              Map.Entry<String, Double> leader = CollectionsKt.firstOrNull(rankData);
              double refMax = 1.0;
              // rankData holds only positive totals, so refMax is positive. It stays 1.0 when
              // nothing is ranked.
              if (leader != null && leader.getValue() != null) refMax = leader.getValue();
              List<Map.Entry<String, Double>> slice5 = CollectionsKt.take(rankData, 5);
              ArrayList<WidgetRow> bangRows = new ArrayList<>();
              for (Map.Entry<String, Double> e : slice5) {
                bangRows.add(new WidgetRow(e.getKey(), e.getValue() / refMax, formatCount(e.getValue())));
              }
              ArrayList<Boolean> gold = new ArrayList<>();
              for (Map.Entry<String, Double> e : slice5) {
                gold.add(toolOwn.contains(e.getKey()));
              }
              // Tools marked own are drawn in p.key through drawRowBars' atRisk flags.
              drawRowBars(ctx, pv, bangRows, p, gold, minW, 110);
              int needH = minH - 190 - slice5.size() * 26;
              drawBarChart(ctx, pv, perDayTotal, p, minW - 32, needH < 60 ? 60 : needH, true,
                v -> formatCount(v));
            }
            case T -> {
              pv.setTextViewText(R.id.w_m1, fmtAgo);
              List<Map.Entry<String, Double>> slice = CollectionsKt.take(rankData, 5);
              ArrayList<WidgetRow> rows = new ArrayList<>();
              for (Map.Entry<String, Double> e : slice) {
                rows.add(new WidgetRow(e.getKey(), formatCount(e.getValue()), toolOwn.contains(e.getKey())));
              }
              bindRows(pv, rows, p, 5, true);
              drawBarChart(ctx, pv, perDayTotal, p, minW - 28, minH - 150 - slice.size() * 22, true,
                v -> formatCount(v));
            }
          }
        }
      }
      // Pages are added in WidgetPage order, which is the order the indicator dots and the goto
      // page indexes count in.
      rv.addView(R.id.w_flip, pv);
    }

    // 显示上次停留的页（pg.<id>），并给页指示点挂翻页广播
    int startChild = RangesKt.coerceIn(
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("pg." + id, 0),
      0, pages.length - 1);
    rv.setDisplayedChild(R.id.w_flip, startChild);
    int zi = 0;
    for (int zid : CollectionsKt.listOf(R.id.w_z0, R.id.w_z1, R.id.w_z2)) {
      // Each zone sends TokenWidget a WIDGET_GOTO broadcast with the widget id and its page index.
      // Codes id*10+5 to +7 stay clear of the 0 to 2 offsets used above and below the next
      // widget's id*10.
      PendingIntent goto_ = PendingIntent.getBroadcast(ctx, id * 10 + 5 + zi,
        new Intent(ctx, TokenWidget.class).setAction("dev.nuttle.WIDGET_GOTO")
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("page", zi),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      rv.setOnClickPendingIntent(zid, goto_);
      zi++;
    }
    manager.updateAppWidget(id, rv);
  }

  // 处理批准/拒绝按钮拉起 App 的 Intent：把决定追加到 pending，
  // 并把 snap.note 改成"发送中"后刷新小部件
  public static boolean handleDecideIntent(ReactApplicationContext ctx, Intent intent) {
    try {
      // A null intent or any other action returns false with nothing written.
      if (!Objects.equals(intent == null ? null : intent.getAction(), "dev.nuttle.WIDGET_DECIDE")) return false;
      String p = intent.getStringExtra("p");
      if (p == null) p = "";
      String rid = intent.getStringExtra("rid");
      if (rid == null) rid = "";
      String choice = intent.getStringExtra("choice");
      if (choice == null) choice = "";
      // The action is reset before the extras are checked, so handing the same intent in again
      // returns false at the action check.
      intent.setAction(Intent.ACTION_MAIN);
      // If any extra is missing or empty, nothing is queued.
      if (p.length() == 0 || rid.length() == 0 || choice.length() == 0) return false;
      SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONArray list;
      try {
        // If the stored queue can't be parsed, it is replaced by an empty one, and earlier entries
        // are lost.
        list = new JSONArray(pref.getString("pending", "[]"));
      } catch (Throwable e) {
        list = new JSONArray();
      }
      list.put(new JSONObject().put("p", p).put("rid", rid).put("choice", choice));
      JSONObject snap = readJsonPref(ctx, "snap");
      // Without a snap, only the queue is saved and no widget is redrawn.
      if (snap == null) {
        pref.edit().putString("pending", list.toString()).apply();
      } else {
        snap.put("note", choice.equals("deny") ? "已拒绝，发送中…" : "已允许，发送中…");
        // apply updates the in-memory preferences at once, so the redraw reads the new note. The
        // TOP layout then shows it in place of the request text.
        pref.edit().putString("snap", snap.toString()).putString("pending", list.toString()).apply();
        updateAllWidgets(ctx);
      }
      return true;
    } catch (Throwable thrown) {
      // Anything thrown above, including the checked JSONException from put, leaves as the same
      // exception object.
      throw rethrow(thrown);
    }
  }

  // 不声明受检异常地重新抛出
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so checked exceptions pass through without a throws
    // clause. The method never returns. Its RuntimeException return type only lets callers write
    // `throw rethrow(t)`.
    throw (T) thrown;
  }

}
