/*
 * Robolectric tests that drive TokenWidget through WidgetStart's launcher helpers. Each test
 * writes JSON into the snap and prefs preference strings, places a widget at a chosen dp size and
 * reads the rendered views back. Pages are reached by index in the w_flip ViewFlipper: 0 token, 1
 * intake, 2 tasks. A pending request is instead read straight from the root view as a card. The
 * tap helper returns the Activity Intent a click starts, which the decide tests hand to
 * WidgetRenderer.handleDecideIntent before checking the queued pending array.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.WidgetStart.app;
import static unnamed.WidgetStart.manager;
import static unnamed.WidgetStart.place;
import static unnamed.WidgetStart.prefs;
import static unnamed.WidgetStart.put;
import static unnamed.WidgetStart.tap;
import static unnamed.WidgetStart.view;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.react.bridge.BridgeReactContext;

import dev.nuttle.app.R;
import dev.nuttle.keep.TokenWidget;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRendererTest {

  /**
   * EMPTY is the text the big number shows on a page with nothing to draw; DECIDE is the action of
   * the Intents that the request buttons start.
   */
  static final String EMPTY = "打开 App 读一次", DECIDE = "dev.nuttle.WIDGET_DECIDE";
  // Codex 排在前面，按周用量应排到 Claude 之后；Idle 为 0 不上榜
  final String TOKENS = "{\"running\":0,\"usage\":["
    + "{\"name\":\"Codex\",\"weekTok\":12000,\"tok\":[5000,7000]},"
    + "{\"name\":\"Claude\",\"weekTok\":30000,\"tok\":[1000,2000,27000],\"own\":true,\"at\":" + (now() - 300) + "},"
    + "{\"name\":\"Idle\",\"weekTok\":0}]}";
  /**
   * Seconds, matching the at and t fields in the JSON; the tasks test multiplies t by 1000 to
   * build a Date.
   */
  static long now() {
    return System.currentTimeMillis() / 1000;
  }

  /**
   * Its text has the approve prefix before a full-width colon, so the card splits it into a kind
   * for the title and a body.
   */
  static final String REQUEST = "{\"top\":{\"rid\":\"r1\",\"p\":\"claude\",\"text\":\"要你批准：删除目录\","
    + "\"meta\":\"Claude\",\"name\":\"repo\"}}";

  static ViewFlipper flip(int id) {
    return view(id).findViewById(R.id.w_flip);
  }

  static View page(int id, int i) {
    return flip(id).getChildAt(i);
  }

  static String text(View v, int viewId) {
    return ((TextView) v.findViewById(viewId)).getText().toString();
  }

  static boolean shown(View v, int viewId) {
    return v.findViewById(viewId).getVisibility() == View.VISIBLE;
  }

  // 页根下第一层的排列方向，分得出 nuttle_w_m 和 nuttle_w_t
  static int orientation(View page) {
    return ((LinearLayout) ((ViewGroup) page).getChildAt(0)).getOrientation();
  }

  static int resOf(Drawable d) {
    // Robolectric shadows record the resource id a Drawable was loaded from, so skins are compared
    // by id.
    return shadowOf(d).getCreatedFromResId();
  }

  @Test
  public void placedWidgetRendersOnUpdateAndAgainOnResize() {
    put("snap", TOKENS);
    // createWidget runs onUpdate before any size options exist, so this first render shows the
    // short label; the 320 by 360 resize below gives the long one.
    int id = shadowOf(manager()).createWidget(TokenWidget.class, R.layout.nuttle_flip);
    assertEquals(3, flip(id).getChildCount());
    assertEquals("Token · 7 天", text(page(id, 0), R.id.w_k));

    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 360);
    // This reaches onAppWidgetOptionsChanged, which redraws the same id at the new size.
    manager().updateAppWidgetOptions(id, opts);
    assertEquals("Token · 近 7 天", text(page(id, 0), R.id.w_k));
  }

  @Test
  public void sizeBucketsSplitAt200WideAnd250High() {
    put("snap", TOKENS);
    // getTextSize is in pixels, so dividing by scaledDensity turns it back into sp.
    float sp = app().getResources().getDisplayMetrics().scaledDensity;
    // S、M、L、T：大数字字号，和坚果只在 S / L 出现
    int[][] cases = {{199, 249, 34, 1}, {200, 249, 30, 0}, {200, 250, 52, 1}, {199, 250, 34, 0}};
    for (int[] c : cases) {
      View p0 = page(place(c[0], c[1]), 0);
      assertEquals(c[2], ((TextView) p0.findViewById(R.id.w_big)).getTextSize() / sp, 0.01);
      assertEquals(c[3] == 1, shown(p0, R.id.w_nut));
    }
  }

  @Test
  public void tokenPageTotalsRanksAndAlignsDays() {
    put("snap", TOKENS);
    View m = page(place(320, 200), 0);
    // 42000 is the sum of every weekTok, 12000 + 30000 + 0, written as 4.2 万.
    assertEquals("4.2 万", text(m, R.id.w_big));
    // at is now minus 300 seconds, so the age reads 5 minutes.
    assertEquals("5 分钟前读到", text(m, R.id.w_m1));
    assertEquals("Claude", text(m, R.id.w_n1));
    assertEquals("3.0 万", text(m, R.id.w_v1));
    assertEquals("Codex", text(m, R.id.w_n2));
    assertFalse(shown(m, R.id.w_r3));
    assertTrue(shown(m, R.id.w_bars));
    // 自家工具的行标用强调色
    assertEquals(0xFFFF7A1A, ((TextView) m.findViewById(R.id.w_d1)).getCurrentTextColor());
    assertEquals(0xFFC8F53B, ((TextView) m.findViewById(R.id.w_d2)).getCurrentTextColor());

    // 逐日量右对齐：今天 = 27000 + 7000
    View l = page(place(320, 360), 0);
    assertEquals("今天 3.4 万 · 5 分钟前读到", text(l, R.id.w_m1));
    assertTrue(shown(l, R.id.w_r2));

    View s = page(place(160, 160), 0);
    assertFalse(shown(s, R.id.w_m1));
    assertTrue(shown(s, R.id.w_bars));
  }

  @Test
  public void intakePageShowsTodayPlatformsAndReads() {
    put("snap", "{\"biz\":{\"caps\":[3,5,12],\"reads\":[4,6],\"acorns\":120,"
      + "\"plats\":[{\"name\":\"小红书\",\"n\":9},{\"name\":\"微博\",\"n\":3}]}}");
    View l = page(place(320, 360), 1);
    assertEquals("今天收进", text(l, R.id.w_k));
    // The big number is the last caps entry, 12; the S subtitle further down sums all three, 3 + 5
    // + 12 = 20.
    assertEquals("12", text(l, R.id.w_big));
    assertEquals("条", text(l, R.id.w_unit));
    assertEquals("小红书", text(l, R.id.w_n1));
    assertEquals("9", text(l, R.id.w_v1));
    assertEquals("近 7 天每天收进", text(l, R.id.w_cap));
    assertTrue(shown(l, R.id.w_m2));
    // 10 is the sum of reads, 4 + 6, and 120 is acorns.
    assertEquals("AI 读了 10 次 · 🌰 120", text(l, R.id.w_m2));

    View s = page(place(160, 160), 1);
    assertEquals("7 天 20 条", text(s, R.id.w_m1));
    assertEquals("AI 读了 10 次", text(s, R.id.w_m2));

    View m = page(place(320, 200), 1);
    // At M the read count moves into the third list row instead of a subtitle.
    assertEquals("AI 读了 10 次", text(m, R.id.w_n3));
  }

  @Test
  public void tasksPageListsRunningThenRecent() {
    long done = now();
    // running feeds the header count and doneToday the big number; runs fill the rows before
    // recent entries.
    put("snap", "{\"running\":1,\"doneToday\":4,\"runs\":[{\"name\":\"整理收藏\"}],"
      + "\"recent\":[{\"name\":\"写周报\",\"t\":" + done + "}]}");
    int id = place(320, 200);
    View t = page(id, 2);
    assertEquals("1 个在做", text(t, R.id.w_k));
    assertEquals("4", text(t, R.id.w_big));
    assertEquals("件", text(t, R.id.w_unit));
    assertEquals("整理收藏", text(t, R.id.w_n1));
    assertEquals("在做", text(t, R.id.w_v1));
    assertEquals("写周报", text(t, R.id.w_n2));
    // The expected time uses SimpleDateFormat's default zone, so the row must show t turned from
    // seconds into local HH:mm.
    assertEquals(new SimpleDateFormat("HH:mm").format(new Date(done * 1000)), text(t, R.id.w_v2));
    // M 的任务页用竖排的 nuttle_w_t，其余页是横排的 nuttle_w_m
    assertEquals(LinearLayout.VERTICAL, orientation(t));
    assertEquals(LinearLayout.HORIZONTAL, orientation(page(id, 0)));

    // 矮的 M 只放得下一行
    assertFalse(shown(page(place(320, 110), 2), R.id.w_r2));

    View s = page(place(160, 160), 2);
    assertEquals("整理收藏", text(s, R.id.w_m1));
    // S has no list rows, so the running task and the latest recent one go into the two subtitles.
    assertEquals("最近：写周报", text(s, R.id.w_m2));
  }

  @Test
  public void emptyStateWithoutSnapBadJsonOrPageData() {
    int none = place(160, 160);
    for (int i = 0; i < 3; i++) assertEquals(EMPTY, text(page(none, i), R.id.w_big));

    put("snap", "{oops");
    // Unparsable JSON gives the same fallback instead of failing the update.
    assertEquals(EMPTY, text(page(place(160, 160), 0), R.id.w_big));

    put("snap", "{}");
    int bare = place(160, 160);
    assertEquals(EMPTY, text(page(bare, 0), R.id.w_big));
    assertEquals(EMPTY, text(page(bare, 1), R.id.w_big));
    // With an empty object the tasks page still draws its header, so only pages 0 and 1 show EMPTY
    // here.
    assertEquals("任务 · 今天做完", text(page(bare, 2), R.id.w_k));
  }

  @Test
  public void skinPicksBackgroundAndNutFaceAndHat() {
    put("prefs", "{\"skin\":\"tv\",\"hat\":true}");
    // clearedAt equal to now falls inside the laugh window, and 100 acorns is enough for the hat.
    put("snap", "{\"clearedAt\":" + now() + ",\"biz\":{\"acorns\":100}}");
    int id = place(160, 160);
    assertEquals(R.drawable.nuttle_wbg_tv, resOf(view(id).getBackground()));
    ImageView nut = page(id, 0).findViewById(R.id.w_nut);
    assertEquals(R.drawable.nut_tv_laugh_hat, resOf(nut.getDrawable()));

    // 未知皮肤回到 citrus；4 秒后不再大笑；橡果不到 100 不戴帽
    put("prefs", "{\"skin\":\"nope\",\"hat\":true}");
    // With hat still true in prefs, 99 acorns shows the bare face while 100 above wore it, so the
    // threshold is 100 inclusive.
    put("snap", "{\"clearedAt\":" + (now() - 10) + ",\"biz\":{\"acorns\":99}}");
    nut = page(place(160, 160), 0).findViewById(R.id.w_nut);
    assertEquals(R.drawable.nut_citrus_smile, resOf(nut.getDrawable()));

    put("prefs", "{\"skin\":\"band\",\"mascot\":false}");
    int band = place(160, 160);
    assertEquals(R.drawable.nuttle_wbg_band, resOf(view(band).getBackground()));
    // mascot false hides the nut view while the skin background still applies.
    assertFalse(shown(page(band, 0), R.id.w_nut));
  }

  @Test
  public void requestCardShowsKindBodyAndButtons() {
    put("snap", REQUEST);
    View m = view(place(320, 160));
    // The text before the colon becomes the kind, joined to meta in the title; the rest becomes
    // the body, and name fills w_m.
    assertEquals("要你批准 · Claude", text(m, R.id.w_k));
    assertEquals("删除目录", text(m, R.id.w_q));
    assertEquals("repo", text(m, R.id.w_m));
    // At 320 dp wide the horizontal button row shows and the vertical one stays hidden; at 160 dp
    // they swap.
    assertTrue(shown(m, R.id.w_btns));
    assertFalse(shown(m, R.id.w_btnsv));

    // 窄的用竖排按钮，点了带着决定拉起 App
    int s = place(160, 160);
    assertTrue(shown(view(s), R.id.w_btnsv));
    // w_allow2 is the allow button in the vertical set; its Intent carries p, rid and choice as
    // string extras.
    Intent allow = tap(s, "w_allow2");
    assertEquals(DECIDE, allow.getAction());
    assertEquals("claude", allow.getStringExtra("p"));
    assertEquals("r1", allow.getStringExtra("rid"));
    assertEquals("allow", allow.getStringExtra("choice"));

    // 没有已知前缀时标题是“要你处理”，正文是整段；有 note 时正文用 note
    put("snap", "{\"top\":{\"rid\":\"r2\",\"text\":\"帮我看下\",\"meta\":\"Codex\"}}");
    View other = view(place(320, 160));
    assertEquals("要你处理 · Codex", text(other, R.id.w_k));
    assertEquals("帮我看下", text(other, R.id.w_q));
    put("snap", "{\"note\":\"稍等\",\"top\":{\"rid\":\"r2\",\"text\":\"帮我看下\"}}");
    assertEquals("稍等", text(view(place(320, 160)), R.id.w_q));
  }

  @Test
  public void tappingDotTurnsToThatPageAndHoldsStill() {
    put("snap", TOKENS);
    int id = place(160, 160);
    assertTrue(flip(id).isAutoStart());
    // A dot sends a broadcast instead of starting an Activity, so tap returns null; it also idles
    // the main looper, so TokenWidget.onReceive has already stored the page and redrawn before
    // these checks.
    assertNull(tap(id, "w_z1"));
    assertEquals(1, flip(id).getDisplayedChild());
    assertFalse(flip(id).isAutoStart());
    assertEquals("●", text(page(id, 1), R.id.w_p1));
    assertEquals(1, prefs().getInt("pg." + id, -1));
    // hold is System.currentTimeMillis at the tap, so it must be under 60 000 ms old.
    assertTrue(System.currentTimeMillis() - prefs().getLong("hold." + id, 0) < 60_000);

    tap(id, "w_z2");
    assertEquals(2, flip(id).getDisplayedChild());
  }

  @Test
  public void decideFromCardQueuesChoiceAndShowsNote() throws Exception {
    put("snap", REQUEST);
    int id = place(320, 160);
    Intent started = tap(id, "w_deny");
    // handleDecideIntent returns true once it has appended the choice to the pending JSON array in
    // prefs, and the card body then switches to the sending note.
    assertTrue(WidgetRenderer.handleDecideIntent(new BridgeReactContext(app()), started));
    JSONArray pending = new JSONArray(prefs().getString("pending", null));
    assertEquals(1, pending.length());
    JSONObject d = pending.getJSONObject(0);
    assertEquals("claude", d.getString("p"));
    assertEquals("r1", d.getString("rid"));
    assertEquals("deny", d.getString("choice"));
    assertEquals("已拒绝，发送中…", text(view(id), R.id.w_q));
  }

  @Test
  public void decideRefusesOtherIntentsAndRecoversBadPending() throws Exception {
    BridgeReactContext rc = new BridgeReactContext(app());
    // Null, a foreign action and a blank rid are each refused before anything is written, so
    // pending stays absent.
    assertFalse(WidgetRenderer.handleDecideIntent(rc, null));
    assertFalse(WidgetRenderer.handleDecideIntent(rc, new Intent("android.intent.action.VIEW")));
    Intent blank = new Intent(DECIDE).putExtra("p", "claude").putExtra("rid", "").putExtra("choice", "deny");
    assertFalse(WidgetRenderer.handleDecideIntent(rc, blank));
    assertNull(prefs().getString("pending", null));

    // A corrupt pending value is dropped and replaced by a new array holding only this decision.
    put("pending", "oops");
    Intent ok = new Intent(DECIDE).putExtra("p", "claude").putExtra("rid", "r9").putExtra("choice", "allow");
    assertTrue(WidgetRenderer.handleDecideIntent(rc, ok));
    JSONArray pending = new JSONArray(prefs().getString("pending", null));
    assertEquals(1, pending.length());
    assertEquals("allow", pending.getJSONObject(0).getString("choice"));
  }

  @Test
  public void updateAllWidgetsRerendersEveryPlacedWidget() {
    put("snap", TOKENS);
    int a = place(160, 160), b = place(320, 200);
    put("snap", "{}");
    // updateAllWidgets redraws both placed widgets, of different sizes, from the current snap.
    WidgetRenderer.updateAllWidgets(new BridgeReactContext(app()));
    assertEquals(EMPTY, text(page(a, 0), R.id.w_big));
    assertEquals(EMPTY, text(page(b, 0), R.id.w_big));
  }

  @Test
  public void tappingBodyOpensApp() {
    Intent open = tap(place(160, 160), "w_root");
    // The body opens the App with FLAG_ACTIVITY_NEW_TASK, which Android requires when an Activity
    // is started from outside another Activity.
    assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void formatCountSteps() {
    // Below 10 000 the count is plain; from 1e4 it is in 万, 1e7 gives 1000 万 without a decimal,
    // and 1e8 switches to 亿 with two decimals.
    assertEquals("9999", WidgetRenderer.formatCount(9999));
    assertEquals("1.0 万", WidgetRenderer.formatCount(1e4));
    assertEquals("1000 万", WidgetRenderer.formatCount(1e7));
    assertEquals("1.00 亿", WidgetRenderer.formatCount(1e8));
  }

  @Test
  public void barChartHidesWhenTooShort() {
    put("snap", TOKENS);
    // At 320 dp wide the bar chart needs at least 58 dp of height: 57 hides it.
    assertFalse(shown(page(place(320, 57), 0), R.id.w_bars));
    assertTrue(shown(page(place(320, 58), 0), R.id.w_bars));
  }
}
