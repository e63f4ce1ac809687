/*
 * Drives TodayWidget through Robolectric's AppWidgetManager shadow. Each case stores a JSON
 * snapshot under "data" in the "widget" preferences, broadcasts APPWIDGET_UPDATE for a created
 * widget and reads back the drawn views. Taps are checked by the deep link of the activity each
 * one starts. The cases cover row layout, the "now" line, overflow, first-run, stale and empty
 * messages, and redrawing through the TodayWidget plugin's update call.
 */
package ru.valnonia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
  /**
   * The yyyy-MM-dd form of today's date; a snapshot with any other date is drawn with the stale
   * message, as the 2020-01-02 case shows.
   */
  private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
  private final Application app = RuntimeEnvironment.getApplication();

  /** Places a widget, stores the snapshot and has the launcher update the widget (onUpdate). */
  private View place(String snapshot) {
    int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.widget_today);
    // commit() writes synchronously, so the snapshot is stored before the broadcast is handled.
    app.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().putString("data", snapshot).commit();
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
      .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    // Idling the main looper delivers the broadcast, so onUpdate has drawn the widget before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    return drawn(widgetId);
  }

  private View drawn(int widgetId) {
    return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
  }

  private static String text(View widget, int id) {
    View view = widget.findViewById(id);
    // Null means the view is hidden. The cast happens only for visible views, so hidden row
    // containers such as row1 can be checked too.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  private String tap(View widget, int id) {
    widget.findViewById(id).performClick();
    // getNextStartedActivity takes the intent off the queue, so each tap reads only the activity
    // it started.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(app.getPackageName(), started.getPackage());
    return started.getDataString();
  }

  @Test
  public void drawsTheSnapshotOnUpdate() throws Exception {
    JSONObject data = new JSONObject().put("date", TODAY).put("more", 3)
      .put("now", new JSONObject().put("id", "n 1").put("title", "Write"));
    // Seven rows, one more than the six slots in the layout.
    for (int i = 0; i < 7; i++) {
      JSONObject row = new JSONObject().put("id", "t/" + i).put("title", "Task " + i);
      // accumulate turns rows into an array from the second call onward; with a single call it
      // would be a bare object. row.put returns the row, so every row except 2 gets a time: 10:00,
      // 11:00, 13:00 and so on.
      data.accumulate("rows", i == 2 ? row : row.put("time", "1" + i + ":00"));
    }
    View widget = place(data.toString());

    assertEquals("▶ Сейчас: Write", text(widget, R.id.widget_now));
    int[] times = {R.id.rowTime0, R.id.rowTime1, R.id.rowTime2, R.id.rowTime3, R.id.rowTime4, R.id.rowTime5};
    int[] titles = {R.id.rowTitle0, R.id.rowTitle1, R.id.rowTitle2, R.id.rowTitle3, R.id.rowTitle4, R.id.rowTitle5};
    for (int i = 0; i < 6; i++) {
      // Row 2 had no time, so its time view is hidden rather than blank.
      assertEquals(i == 2 ? null : "1" + i + ":00", text(widget, times[i]));
      assertEquals("Task " + i, text(widget, titles[i]));
    }
    // Checks the ✓ done mark on the last of the six slots.
    assertEquals("✓", text(widget, R.id.rowDone5));
    // The count comes from the snapshot's "more" value of 3, not from the one row (7 - 6) left
    // undrawn.
    assertEquals("и ещё 3", text(widget, R.id.widget_more));
    assertEquals(null, text(widget, R.id.widget_stale));
    assertEquals(null, text(widget, R.id.widget_empty));

    assertEquals("valnonia://open/today", tap(widget, R.id.widget_title));
    assertEquals("valnonia://open/inbox/new", tap(widget, R.id.widget_add));
    // Ids are encoded as a single path segment: "n 1" becomes n%201 and "t/0" becomes t%2F0.
    assertEquals("valnonia://open/task/n%201", tap(widget, R.id.widget_now));
    assertEquals("valnonia://open/task/t%2F0", tap(widget, R.id.rowTitle0));
    assertEquals("valnonia://open/done/t%2F0", tap(widget, R.id.rowDone0));
    assertEquals("valnonia://open/task/t%2F5", tap(widget, R.id.rowTitle5));
  }

  @Test
  public void firstRunStaleAndEmpty() {
    // Both an empty object and unparseable text get the first-run message and no empty message.
    for (String snapshot : new String[] {"{}", "not json"}) {
      View widget = place(snapshot);
      assertEquals("Откройте приложение — и здесь появятся дела", text(widget, R.id.widget_stale));
      assertEquals(null, text(widget, R.id.widget_empty));
    }
    View stale = place("{\"date\":\"2020-01-02\",\"rows\":[{\"title\":\"Old\"}]}");
    assertEquals("Данные за 2020-01-02 — откройте приложение", text(stale, R.id.widget_stale));
    assertEquals("Old", text(stale, R.id.rowTitle0));
    // The stale snapshot had one row, so the second row is hidden.
    assertEquals(null, text(stale, R.id.row1));

    View empty = place("{\"date\":\"" + TODAY + "\",\"rows\":[]}");
    assertEquals("На сегодня дел нет", text(empty, R.id.widget_empty));
    assertEquals(null, text(empty, R.id.widget_stale));
    assertEquals(null, text(empty, R.id.widget_now));
    assertEquals(null, text(empty, R.id.widget_more));
  }

  @Test
  public void updateFromJsRedrawsPlacedWidgets() throws Exception {
    // The widget is placed before the app starts; the plugin must redraw it without any broadcast
    // from the test.
    int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodayWidget.class, R.layout.widget_today);
    MainActivity activity = Host.start(new Intent(Intent.ACTION_MAIN));
    String snapshot = new JSONObject().put("date", TODAY)
      .put("now", new JSONObject().put("id", "1").put("title", "Call")).toString();

    // The snapshot is passed as a JSON string under "data", not as a nested object.
    JSONObject answer = Host.call(activity, "TodayWidget", "update", new JSONObject().put("data", snapshot).toString());
    assertTrue(answer.getBoolean("success"));
    assertEquals("▶ Сейчас: Call", text(drawn(widgetId), R.id.widget_now));

    // An update with no data stores "{}", the same as a first run, so the stale message is shown
    // again.
    assertTrue(Host.call(activity, "TodayWidget", "update", "{}").getBoolean("success"));
    assertEquals("{}", app.getSharedPreferences("widget", Context.MODE_PRIVATE).getString("data", null));
    assertNotEquals(null, text(drawn(widgetId), R.id.widget_stale));
  }
}
