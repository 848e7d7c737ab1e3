package dev.nuttle.keep;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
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
}
