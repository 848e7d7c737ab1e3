/*
 * Test helpers plus a manual runner that acts as both launcher and App for one widget under
 * Robolectric. The runner copies snap and prefs JSON files into the shared preferences, places a
 * widget at the requested dp size, prints its visible text and image views and renders it to a
 * PNG. It can then click a view by its id name and, if that starts the App, pass the Intent to
 * WidgetRenderer.handleDecideIntent before printing and rendering again. The static helpers place,
 * view, tap, put and prefs are shared with WidgetRendererTest.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.react.bridge.BridgeReactContext;

import dev.nuttle.app.R;
import dev.nuttle.keep.TokenWidget;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动：在 Robolectric 里当启动器和 App 用一个小部件。不是测试，mvn test 不跑它：
 * mvn test -Dtest=WidgetStart -Dsnap=文件 [-Dprefs=文件] [-Dw=宽dp -Dh=高dp] [-Dtap=视图id]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {

  @Test
  public void start() throws Exception {
    // 像 App 的 React 端那样写 snap / prefs
    for (String key : new String[]{"snap", "prefs"}) {
      String file = System.getProperty(key);
      // Files are read as UTF-8 and stored unparsed; an absent property leaves that key unset.
      if (file != null) put(key, new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    }
    // The default of 110 by 110 dp falls in the S bucket.
    int w = Integer.getInteger("w", 110), h = Integer.getInteger("h", 110);
    int id = place(w, h);
    show(id, w, h, "widget");
    String tap = System.getProperty("tap");
    if (tap == null) return;
    Intent started = tap(id, tap);
    // A null Intent means the tap started no Activity, as with page dots, so only the second
    // render is shown.
    if (started != null) {
      // App 被拉起：React 端把 Intent 交给 handleDecideIntent
      System.out.println("opens app: " + started.getAction() + " · handleDecideIntent -> "
        + WidgetRenderer.handleDecideIntent(new BridgeReactContext(app()), started));
      System.out.println("pending: " + prefs().getString("pending", "[]"));
    }
    show(id, w, h, "widget-" + tap);
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static android.content.SharedPreferences prefs() {
    // Same preferences file TokenWidget writes; 0 is MODE_PRIVATE.
    return app().getSharedPreferences("nuttle.widget", 0);
  }

  static void put(String key, String json) {
    // commit writes synchronously, so the next render already sees the value.
    prefs().edit().putString(key, json).commit();
  }

  static AppWidgetManager manager() {
    return AppWidgetManager.getInstance(app());
  }

  // 放一个 TokenWidget，再像启动器那样给出尺寸
  static int place(int w, int h) {
    // Creating the widget triggers the first onUpdate before any size exists; the options update
    // then calls onAppWidgetOptionsChanged to redraw at w by h.
    int id = shadowOf(manager()).createWidget(TokenWidget.class, R.layout.nuttle_flip);
    Bundle opts = new Bundle();
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
    // Only min width and max height are set, so these two dp values are what the size tests vary.
    opts.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
    manager().updateAppWidgetOptions(id, opts);
    return id;
  }

  static View view(int id) {
    return shadowOf(manager()).getViewFor(id);
  }

  // 点一下渲染出来的视图，返回它拉起的 Activity Intent（没有则 null）
  static Intent tap(int id, String name) {
    // name is a resource entry name such as w_z1, resolved in the app package at run time.
    int viewId = app().getResources().getIdentifier(name, "id", app().getPackageName());
    view(id).findViewById(viewId).performClick();
    // Idling the main looper lets posted work, such as the broadcast to TokenWidget, finish before
    // the result is read.
    shadowOf(Looper.getMainLooper()).idle();
    // Returns the next recorded Activity start, or null when the click started none.
    return shadowOf(app()).getNextStartedActivity();
  }

  static void show(int id, int w, int h, String name) throws Exception {
    System.out.println("== " + name);
    View root = view(id);
    ViewFlipper flip = root.findViewById(R.id.w_flip);
    // A request card has no flipper, so the whole tree is printed.
    if (flip == null) {
      print(root, "  ");
    } else {
      System.out.println("flipper turns by itself: " + flip.isAutoStart());
      for (int i = 0; i < flip.getChildCount(); i++) {
        System.out.println("page " + i + (i == flip.getDisplayedChild() ? " (shown)" : ""));
        // 没显示的页被 ViewFlipper 收起，打它里面的视图
        ViewGroup page = (ViewGroup) flip.getChildAt(i);
        for (int k = 0; k < page.getChildCount(); k++) print(page.getChildAt(k), "  ");
      }
    }
    float density = app().getResources().getDisplayMetrics().density;
    // The dp size becomes pixels through the display density, and EXACTLY specs force the root to
    // that size, so the PNG matches the placed widget.
    int wPx = (int) (w * density), hPx = (int) (h * density);
    root.measure(View.MeasureSpec.makeMeasureSpec(wPx, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(hPx, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, wPx, hPx);
    Bitmap bitmap = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
    // Real pixels come from the NATIVE graphics mode set on the class.
    root.draw(new Canvas(bitmap));
    // Each step gets its own file under target/, for example widget-w_z1.png after tapping w_z1.
    String file = "target/" + name + ".png";
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("wrote " + file);
  }

  // 打出显示着的 TextView（id: 文字）和 ImageView（id）
  static void print(View v, String indent) {
    // An invisible view ends the walk for its whole subtree.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof ImageView && ((ImageView) v).getDrawable() == null) return;  // 没有图
    // Only views with an id are named; groups are still walked below either way.
    if (v.getId() != View.NO_ID && (v instanceof TextView || v instanceof ImageView)) {
      String name = app().getResources().getResourceEntryName(v.getId());
      System.out.println(indent + name + (v instanceof TextView ? ": " + ((TextView) v).getText() : ""));
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
  }
}
