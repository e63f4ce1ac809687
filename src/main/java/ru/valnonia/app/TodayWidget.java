package ru.valnonia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Виджет «Сегодня» рабочего стола.
 *
 * Рисуется целиком из слепка в SharedPreferences (ключ "data").
 * Касание по виджету открывает приложение через app-ссылку (valnonia://open/...).
 */
public class TodayWidget extends AppWidgetProvider {

  /**
   * Package-visible names of the preferences file and key that build reads; the value is a JSON
   * object string.
   */
  static final String PREFS = "widget";
  static final String KEY = "data";

  // i-е элементы массивов — части одной строки списка;
  // строки без данных скрываются в build() (View.GONE)
  private static final int[] ROWS = {
    R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5,
  };
  /**
   * The loop in build runs over ROWS.length and indexes these arrays with the same i, so all four
   * must stay in the same order and be at least as long as ROWS.
   */
  private static final int[] TIMES = {
    R.id.rowTime0, R.id.rowTime1, R.id.rowTime2, R.id.rowTime3, R.id.rowTime4, R.id.rowTime5,
  };
  private static final int[] TITLES = {
    R.id.rowTitle0, R.id.rowTitle1, R.id.rowTitle2, R.id.rowTitle3, R.id.rowTitle4, R.id.rowTitle5,
  };
  private static final int[] DONE = {
    R.id.rowDone0, R.id.rowDone1, R.id.rowDone2, R.id.rowDone3, R.id.rowDone4, R.id.rowDone5,
  };

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // build does not depend on the widget id, so every instance shows identical content.
    for (int id : ids) {
      manager.updateAppWidget(id, build(context));
    }
  }

  static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    // Finds every placed instance of this provider; with none placed the array is empty and
    // nothing is built.
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));
    for (int id : ids) {
      manager.updateAppWidget(id, build(context));
    }
  }

  private static RemoteViews build(Context context) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);

    views.setOnClickPendingIntent(R.id.widget_title, link(context, "today"));
    views.setOnClickPendingIntent(R.id.widget_add, link(context, "inbox/new"));

    JSONObject data;
    // A missing key reads as "{}" and unparsable text falls back to an empty object, so a broken
    // snapshot shows the "open the app" prompt instead of failing the update.
    try {
      data = new JSONObject(
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "{}")
      );
    } catch (Exception e) {
      data = new JSONObject();
    }

    // The current date in the device's default time zone, formatted with Locale.US so the digits
    // are ASCII; it is compared as a plain string with the stored date.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    String date = data.optString("date", "");
    // Three cases: no date shows the first-run prompt; a date equal to today hides the notice; any
    // other date shows "Data for <date>" so old content is marked.
    boolean stale = !date.isEmpty() && !date.equals(today);
    views.setViewVisibility(R.id.widget_stale, stale || date.isEmpty() ? View.VISIBLE : View.GONE);
    views.setTextViewText(
      R.id.widget_stale,
      date.isEmpty()
        ? "Откройте приложение — и здесь появятся дела"
        : "Данные за " + date + " — откройте приложение"
    );

    // "now" is optional; when present, its id is encoded into a task link.
    JSONObject now = data.optJSONObject("now");
    if (now != null) {
      views.setViewVisibility(R.id.widget_now, View.VISIBLE);
      views.setTextViewText(R.id.widget_now, "▶ Сейчас: " + now.optString("title"));
      views.setOnClickPendingIntent(
        R.id.widget_now,
        link(context, "task/" + Uri.encode(now.optString("id")))
      );
    } else {
      views.setViewVisibility(R.id.widget_now, View.GONE);
    }

    JSONArray rows = data.optJSONArray("rows");
    // Rows past the sixth are not shown here; the hidden count comes separately from "more".
    int count = rows == null ? 0 : rows.length();
    for (int i = 0; i < ROWS.length; i++) {
      // Entries missing from the array, or that are not objects, give null and their slot is
      // hidden. For example, two rows show slots 0 and 1 and hide slots 2 to 5.
      JSONObject row = i < count ? rows.optJSONObject(i) : null;
      if (row == null) {
        views.setViewVisibility(ROWS[i], View.GONE);
        continue;
      }
      // ссылки и id — в encode(): в id могут быть символы, не годящиеся в Uri
      String idPath = Uri.encode(row.optString("id"));
      String time = row.optString("time", "");
      views.setViewVisibility(ROWS[i], View.VISIBLE);
      // The time cell is hidden when a row has no time, while the title still shows.
      views.setViewVisibility(TIMES[i], time.isEmpty() ? View.GONE : View.VISIBLE);
      views.setTextViewText(TIMES[i], time);
      views.setTextViewText(TITLES[i], row.optString("title"));
      // The title opens the task, and the check cell opens the "done" route with the same encoded
      // id.
      views.setOnClickPendingIntent(TITLES[i], link(context, "task/" + idPath));
      // «галочка» отмечает дело выполненным
      views.setOnClickPendingIntent(DONE[i], link(context, "done/" + idPath));
    }

    // The "more" text is always set; only its visibility depends on the count being above zero.
    int more = data.optInt("more", 0);
    views.setViewVisibility(R.id.widget_more, more > 0 ? View.VISIBLE : View.GONE);
    views.setTextViewText(R.id.widget_more, "и ещё " + more);

    // The empty-day message appears only when the snapshot has a date but neither a current task
    // nor any rows; with no date, the first-run prompt takes its place.
    views.setViewVisibility(
      R.id.widget_empty,
      date.isEmpty() ? View.GONE : (now == null && count == 0) ? View.VISIBLE : View.GONE
    );

    return views;
  }

  private static PendingIntent link(Context context, String route) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("valnonia://open/" + route));
    intent.setPackage(context.getPackageName());
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(
      context,
      route.hashCode(),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }
}
