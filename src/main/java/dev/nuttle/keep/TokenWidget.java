/*
 * Redraws through WidgetRenderer.updateWidget, one widget id at a time, on each update batch, each
 * resize and each page-dot broadcast. A dot tap first stores the chosen page and the tap time in
 * the nuttle.widget preferences, keyed by widget id, and only then redraws.
 */
package dev.nuttle.keep;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.WidgetRenderer;

/** 桌面小部件入口：启动器放置、更新、改尺寸时都重新渲染。 */
public class TokenWidget extends AppWidgetProvider {

  @Override
  public void onUpdate(Context ctx, AppWidgetManager manager, int[] ids) {
    for (int id : ids) WidgetRenderer.updateWidget(ctx, manager, id);
  }

  // 启动器改了尺寸：按新尺寸重画
  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager manager, int id, Bundle opts) {
    WidgetRenderer.updateWidget(ctx, manager, id);
  }

  // 点了页指示点：记下页码和翻页时间（一分钟内不自动翻），再重画
  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Other actions go to AppWidgetProvider, which dispatches them to the update and options
    // callbacks above.
    if (!"dev.nuttle.WIDGET_GOTO".equals(intent.getAction())) {
      super.onReceive(ctx, intent);
      return;
    }
    int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    // apply updates the in-memory preferences at once, so the redraw below already sees the new
    // page and hold time even before the disk write ends.
    ctx.getSharedPreferences("nuttle.widget", Context.MODE_PRIVATE).edit()
      .putInt("pg." + id, intent.getIntExtra("page", 0))
      .putLong("hold." + id, System.currentTimeMillis())
      .apply();
    WidgetRenderer.updateWidget(ctx, AppWidgetManager.getInstance(ctx), id);
  }
}
